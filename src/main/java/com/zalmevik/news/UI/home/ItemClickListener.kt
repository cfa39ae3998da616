/*
 * Opens KNDetailActivity from a list row and passes the row's KNBean as the "KNBean" extra, so
 * KNBean must be Parcelable or Serializable.
 */
package com.zalmevik.news.UI.home

import android.content.Intent
import android.view.View
import com.zalmevik.news.UI.bean.KNBean
import com.zalmevik.news.UI.knDetail.KNDetailActivity

class ItemClickListener constructor(private val holder: KNSubItemBinder.KNViewHolder, private val bean: KNBean):View.OnClickListener{
    override fun onClick(v: View?) {
        holder.itemView.context.startActivity(Intent(holder.itemView.context, KNDetailActivity::class.java)
                .putExtra("KNBean", bean))
    }

}
