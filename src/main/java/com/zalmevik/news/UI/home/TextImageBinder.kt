/*
 * Binds a text news entry to a feed row: title, optional round thumbnail, source name, view count
 * and time. bind fills each view from the page data and installs a click listener. The listener
 * opens the news detail screen, then raises the item's view count by one and writes the new count
 * on the row. The count is stored on the data object itself, so rebinding the same item later
 * shows the raised value.
 */
package com.zalmevik.news.UI.home

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.detail.NewsWebActivity
import com.zalmevik.news.util2.TimeUtils
import com.quadario.common.ThreePkg.ImageLoader
import com.quadario.common.weight.CircleImageView
import me.drakeet.multitype.ItemViewBinder

class TextImageBinder  : ItemViewBinder<HomeBean.PageData, TextImageBinder.TextImageViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): TextImageViewHolder {
        val view = inflater.inflate(R.layout.itmes_home_content_two, parent, false)
        return TextImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: TextImageViewHolder, item: HomeBean.PageData) {
        holder.bind(item)
    }

    class TextImageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        fun bind(data: HomeBean.PageData){

            itemView.findViewById<TextView>(R.id.title)?.let {
                it.text = data.title
            }

            // An empty or null image hides the thumbnail. The VISIBLE branch is needed because a
            // recycled row may still be hidden from an earlier item.
            if(TextUtils.isEmpty(data.image)){
                itemView.findViewById<CircleImageView>(R.id.image_c_1).visibility = View.GONE
            }else{
                itemView.findViewById<CircleImageView>(R.id.image_c_1).visibility = View.VISIBLE
                val image = try {
                    data.image
                }catch (e: Exception){ "" }
                ImageLoader.loadImageWithPlaceholder(itemView.context,image,itemView.findViewById<CircleImageView>(R.id.image_c_1), R.drawable.icon_default)
            }

            itemView.findViewById<TextView>(R.id.tv_source)?.let {
                it.text = data?.name
            }

            // The count view is hidden here, yet its text is still set below and refreshed on
            // click.
            itemView.findViewById<TextView>(R.id.tv_comment)?.let {
                it.visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.tv_comment)?.let {
                // A null viewer count is shown as 0.
                it.text = data?.viewer?.toString() ?: "0"
            }

            // addtime is read as seconds, and a null value falls back to the current time in
            // seconds. Multiplying by 1000 gives milliseconds for formatTime, e.g. 1500 becomes
            // 1500000.
            val time = data.addtime ?: System.currentTimeMillis() / 1000
            itemView.findViewById<TextView>(R.id.tv_time)?.let {
                it.text = TimeUtils.formatTime(time * 1000)
            }


            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    var intent = Intent(view!!.context, NewsWebActivity::class.java)
                    intent.putExtra("news_detail",data)
                    view!!.context.startActivity(intent)

                    // plus(1) on a null count leaves it null, so the view then shows the text of a
                    // null value.
                    data.viewer = data?.viewer?.plus(1)

                    itemView.findViewById<TextView>(R.id.tv_comment)?.let {
                        it.text = data.viewer.toString()
                    }
                }

            })


        }

    }
}
