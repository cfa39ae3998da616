/*
 * Draws one ChannelEntity as a video recommendation cell and routes a tap the same way
 * HomeTabMenuSubBinder does. bind loads menu_icon into the image with icon_default as the
 * placeholder, sets menu_name as the caption and installs a click listener. There is no separate
 * placeholder styling, since HomeVideoRecommendBinder adds no placeholder entries of its own.
 */
package com.zalmevik.news.UI.home

import android.content.Intent
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.ChannelEntity
import com.zalmevik.news.UI.newsList.NewsListActivity
import com.zalmevik.news.UI.web.WebActivity
import com.quadario.common.ThreePkg.ImageLoader

import me.drakeet.multitype.ItemViewBinder

/**
 * Description:视频推荐
 */
class HomeVideoRecommendSubBinder: ItemViewBinder<ChannelEntity, HomeVideoRecommendSubBinder.HomeVideoRecommendSubViewHolder>(){
    override fun onBindViewHolder(holder: HomeVideoRecommendSubViewHolder, item: ChannelEntity) {
        bindItem(holder, item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): HomeVideoRecommendSubViewHolder {
        return createHolder(inflater, parent)
    }

    protected fun createHolder(inflater: LayoutInflater, parent: ViewGroup): HomeVideoRecommendSubViewHolder {
        return HomeVideoRecommendSubViewHolder(inflater.inflate(R.layout.item_home_video_recommend_sub, parent, false))
    }

    protected fun bindItem(holder: HomeVideoRecommendSubViewHolder, item: ChannelEntity) {
        holder.bind(item)
    }

    class HomeVideoRecommendSubViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ChannelEntity) {
            // The try around the property read yields an empty string only if reading menu_icon
            // throws. A null menu_icon is passed through to the loader as null.
            ImageLoader.loadImageWithPlaceholder(itemView.context,try {item.menu_icon} catch (e:Exception){""},itemView.findViewById<AppCompatImageView>(R.id.home_video_recommend_sub_img),R.drawable.icon_default)
            itemView.findViewById<AppCompatTextView>(R.id.home_video_recommend_sub_text).text=item.menu_name
            // Rebinding replaces the listener, so the captured item is always the one most
            // recently bound to this cell.
            itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // A "news" menu_type takes precedence and sends the whole entity as the
                    // "ChannelEntity" extra. Otherwise WebActivity opens only for a non-empty
                    // menu_weburl, with menu_name passed as "title". Any other entry ignores the
                    // tap.
                    if (item.menu_type == "news"){
                        val intent=Intent(itemView.context,NewsListActivity::class.java)
                        intent.putExtra("ChannelEntity",item)
                        itemView.context.startActivity(intent)
                    }else if(!item.menu_weburl.isNullOrEmpty()){
                        val intent=Intent(itemView.context,WebActivity::class.java)
                        intent.putExtra("url",item.menu_weburl)
                        intent.putExtra("title",item.menu_name)
                        itemView.context.startActivity(intent)
                    }
                }

            })
        }
    }
}
