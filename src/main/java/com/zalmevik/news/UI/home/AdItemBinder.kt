/*
 * Binds an ad entry of the home feed list: it inflates the ad row layout, fills the title and
 * thumbnail from the page data, and opens the news detail screen when the row is tapped. The
 * binder creates the holder, and onBindViewHolder passes each item to the holder's bind. bind
 * attaches a new click listener that holds that item, so a recycled row opens the item it
 * currently shows.
 */
package com.zalmevik.news.UI.home

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.detail.NewsWebActivity
import com.quadario.common.ThreePkg.ImageLoader
import me.drakeet.multitype.ItemViewBinder

class AdItemBinder  : ItemViewBinder<HomeBean.PageData, AdItemBinder.AdViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): AdViewHolder {
        val view = inflater.inflate(R.layout.items_home_content_ad, parent, false)
        return AdViewHolder(view)
    }

    override fun onBindViewHolder(holder: AdViewHolder, item: HomeBean.PageData) {
        holder.bind(item)
    }

    class AdViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        fun bind(bean: HomeBean.PageData){

            itemView.findViewById<TextView>(R.id.ad_title).text = bean.title
            // Any exception thrown while reading image is turned into an empty string. This keeps
            // the failure from escaping bind, and the image loader is still called for the row.
            val image = try {
                bean.image
            }catch (e: Exception){ "" }
            ImageLoader.loadImage(itemView.context,image,itemView.findViewById<ImageView>(R.id.ad_thumb))

            itemView.setOnClickListener(AdClickListener(bean))

        }

        class AdClickListener(val data: HomeBean.PageData) : View.OnClickListener{
            override fun onClick(view: View?) {
                var intent = Intent(view!!.context, NewsWebActivity::class.java)
                intent.putExtra("news_detail",data)
                view!!.context.startActivity(intent)
            }
        }

    }
}
