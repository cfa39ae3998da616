/*
 * Supplies the MultiType binder for HomeBean.HomeNewsTitleData rows. onCreateViewHolder inflates
 * item_home_news_title through createHolder, and onBindViewHolder hands each item through bindItem
 * to the holder's bind. Binding reads nothing from the item: it only hides the hint and name text
 * views, so the row shows whatever else its layout holds.
 */
package com.zalmevik.news.UI.home

import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.HomeBean

import me.drakeet.multitype.ItemViewBinder

/**
 * Description:新闻头部信息
 */
class HomeNewsTitleBinder : ItemViewBinder<HomeBean.HomeNewsTitleData, HomeNewsTitleBinder.HomeNewsTitleViewHolder>() {
    override fun onBindViewHolder(holder: HomeNewsTitleBinder.HomeNewsTitleViewHolder, item: HomeBean.HomeNewsTitleData) {
        bindItem(holder, item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): HomeNewsTitleBinder.HomeNewsTitleViewHolder {
        return createHolder(inflater, parent)
    }

    protected  fun createHolder(inflater: LayoutInflater, parent: ViewGroup): HomeNewsTitleBinder.HomeNewsTitleViewHolder {
        return HomeNewsTitleBinder.HomeNewsTitleViewHolder(inflater.inflate(R.layout.item_home_news_title, parent,false))
    }

    protected  fun bindItem(holder: HomeNewsTitleBinder.HomeNewsTitleViewHolder, item: HomeBean.HomeNewsTitleData) {
        holder.bind(item)
    }

    class HomeNewsTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: HomeBean.HomeNewsTitleData) {
            // The views are looked up again on every bind rather than cached in the holder. The
            // safe calls skip any view the inflated layout lacks, because findViewById returns
            // null for a missing id.
            val hint=itemView.findViewById<AppCompatTextView>(R.id.home_news_title_hint)
            hint?.visibility=View.GONE
            val name=itemView.findViewById<AppCompatTextView>(R.id.home_news_title_name)
            name?.visibility=View.GONE
        }
    }
}
