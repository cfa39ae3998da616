/*
 * Draws one ChannelEntity as a menu cell and turns a tap into navigation. bind picks one of two
 * looks. An entry whose menu_icon and menu_name are both null gets tinted backgrounds and a fixed
 * label. Any other entry gets transparent backgrounds, a loaded icon and its own name. The click
 * listener then opens NewsListActivity or WebActivity, depending on the entry's fields.
 */
package com.zalmevik.news.UI.home

import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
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
 * Description:TabMenu 子数据
 */
class HomeTabMenuSubBinder : ItemViewBinder<ChannelEntity, HomeTabMenuSubBinder.HomeTabMenuSubViewHolder>() {
    override fun onBindViewHolder(holder: HomeTabMenuSubBinder.HomeTabMenuSubViewHolder, item: ChannelEntity) {
        bindItem(holder, item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): HomeTabMenuSubBinder.HomeTabMenuSubViewHolder {
        return createHolder(inflater, parent)
    }

    protected fun createHolder(inflater: LayoutInflater, parent: ViewGroup): HomeTabMenuSubBinder.HomeTabMenuSubViewHolder {
        return HomeTabMenuSubBinder.HomeTabMenuSubViewHolder(inflater.inflate(R.layout.item_home_tab_menu_sub, parent, false))
    }

    protected fun bindItem(holder: HomeTabMenuSubBinder.HomeTabMenuSubViewHolder, item: ChannelEntity) {
        holder.bind(item)
    }

    class HomeTabMenuSubViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ChannelEntity) {
            // Only the case where both fields are null selects the placeholder look. If just one
            // is null, the else branch runs, so a null name clears the text and the icon load
            // receives null.
            if (item.menu_icon == null && item.menu_name == null ) {
                itemView.findViewById<AppCompatImageView>(R.id.home_tab_menu_sub_img).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.tab_text_color))
                itemView.findViewById<AppCompatTextView>(R.id.home_tab_menu_sub_text).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.tab_text_color))
                itemView.findViewById<AppCompatTextView>(R.id.home_tab_menu_sub_text).text = "地热资讯"
                itemView.findViewById<AppCompatTextView>(R.id.home_tab_menu_sub_text).setTextColor(ContextCompat.getColor(itemView.context, R.color.tab_text_color))
            } else {
                // Backgrounds and text color are reset here because a recycled holder may still
                // carry the placeholder styling from an earlier bind.
                itemView.findViewById<AppCompatTextView>(R.id.home_tab_menu_sub_text).setBackgroundColor(Color.TRANSPARENT)
                itemView.findViewById<AppCompatImageView>(R.id.home_tab_menu_sub_img).setBackgroundColor(Color.TRANSPARENT)
                ImageLoader.loadImageWithPlaceholder(itemView.context,try {item.menu_icon} catch (e:Exception){""},itemView.findViewById(R.id.home_tab_menu_sub_img),R.drawable.icon_null_data)
                itemView.findViewById<AppCompatTextView>(R.id.home_tab_menu_sub_text).setTextColor(ContextCompat.getColor(itemView.context, R.color.color_text))
                itemView.findViewById<AppCompatTextView>(R.id.home_tab_menu_sub_text).text = item.menu_name
            }
            // Each bind installs a new listener, so a recycled cell acts on its current item
            // rather than the one it showed before.
            itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // A "news" menu_type wins even when a web address is also present. The whole
                    // entity travels under the "ChannelEntity" extra, so ChannelEntity must fit a
                    // putExtra overload such as Parcelable or Serializable.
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
