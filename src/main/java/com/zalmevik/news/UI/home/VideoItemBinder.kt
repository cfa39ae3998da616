/*
 * Binds a video entry of the home feed: it shows the title and a thumbnail, with the default icon
 * as placeholder, and opens the news detail screen with the item when the row is tapped. Each bind
 * sets a new listener that captures the current item, so a reused row opens the item it now shows.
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

class VideoItemBinder  : ItemViewBinder<HomeBean.PageData, VideoItemBinder.VideoViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VideoViewHolder {
        val view = inflater.inflate(R.layout.items_home_content_video, parent, false)
        return VideoViewHolder(view)
    }

    override fun onBindViewHolder(holder: VideoViewHolder, item: HomeBean.PageData) {
        holder.bind(item)
    }

    class VideoViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        fun bind(bean: HomeBean.PageData){

            itemView.findViewById<TextView>(R.id.video_title).text = bean.title
            // Any exception while reading image becomes an empty path, so the placeholder loader
            // is still called for the thumbnail view.
            val image = try {
                bean.image
            }catch (e: Exception){ "" }
            ImageLoader.loadImageWithPlaceholder(itemView.context,image,itemView.findViewById<ImageView>(R.id.video_thumb),R.drawable.icon_default)

            itemView.setOnClickListener(VideoClickListener(bean))
        }

        class VideoClickListener(val data: HomeBean.PageData) : View.OnClickListener{
            override fun onClick(view: View?) {
                var intent = Intent(view!!.context, NewsWebActivity::class.java)
                intent.putExtra("news_detail",data)
                view!!.context.startActivity(intent)
            }
        }

    }
}
