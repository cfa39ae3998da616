/*
 * Binds a HomeBean to a row holding a nested RecyclerView of recommendation cells. The holder's
 * bind copies the item's tabMenu entries into a new Items list and installs a fresh
 * MultiTypeAdapter, which draws each ChannelEntity with HomeVideoRecommendSubBinder. Unlike
 * HomeTabMenuBinder, this binder adds no placeholder entries, so a null or empty tabMenu leaves
 * the nested list empty.
 */
package com.zalmevik.news.UI.home

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.ChannelEntity
import com.zalmevik.news.UI.bean.HomeBean

import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

/**
 * Description:视频推荐
 */
class HomeVideoRecommendBinder : ItemViewBinder<HomeBean, HomeVideoRecommendBinder.HomeVideoRecommendViewHolder>() {
    override fun onBindViewHolder(holder: HomeVideoRecommendViewHolder, item: HomeBean) {
        bindItem(holder, item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): HomeVideoRecommendViewHolder {
        return createHolder(inflater, parent)
    }

    protected fun createHolder(inflater: LayoutInflater, parent: ViewGroup): HomeVideoRecommendBinder.HomeVideoRecommendViewHolder {
        return HomeVideoRecommendViewHolder(inflater.inflate(R.layout.item_home_video_recommend, parent, false))
    }

    protected fun bindItem(holder: HomeVideoRecommendViewHolder, item: HomeBean) {
        holder.bind(item)
    }

    class HomeVideoRecommendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Held across binds only so the previous list can be cleared when the holder is rebound to
         * another HomeBean.
         */
        private var adapter: MultiTypeAdapter?=null
        private var items: Items?=null
        fun bind(item: HomeBean) {
            items?.clear()
            items=null
            adapter=null
            val videoRecommend = ArrayList<ChannelEntity>()
            // tabMenu is read again with !! because Kotlin does not smart-cast it here. The null
            // check just above is what keeps that read from throwing.
            if(item.tabMenu != null ){
                videoRecommend.addAll(item.tabMenu!!)
            }
            adapter = MultiTypeAdapter()
            items = Items()
            items?.addAll(videoRecommend)
            adapter?.items = items!!
            adapter?.register(ChannelEntity::class.java, HomeVideoRecommendSubBinder())
            itemView.findViewById<RecyclerView>(R.id.home_video_recommend_recycler).adapter = adapter
        }
    }
}
