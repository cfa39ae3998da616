/*
 * Binds a HomeBean to a row that hosts a nested RecyclerView of menu entries. The outer binder
 * inflates item_home_tab_menu and forwards to the holder. The holder's bind builds a fresh
 * MultiTypeAdapter over the item's tabMenu list and registers HomeTabMenuSubBinder to draw each
 * ChannelEntity. Every bind replaces the nested adapter, so no list carries over from one HomeBean
 * to the next.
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
 * Description:TabMenu 父数据
 */
class HomeTabMenuBinder : ItemViewBinder<HomeBean, HomeTabMenuBinder.HomeTabMenuViewHolder>() {
    override fun onBindViewHolder(holder: HomeTabMenuBinder.HomeTabMenuViewHolder, item: HomeBean) {
        bindItem(holder, item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): HomeTabMenuBinder.HomeTabMenuViewHolder {
        return createHolder(inflater, parent)
    }

    protected fun createHolder(inflater: LayoutInflater, parent: ViewGroup): HomeTabMenuBinder.HomeTabMenuViewHolder {
        return HomeTabMenuBinder.HomeTabMenuViewHolder(inflater.inflate(R.layout.item_home_tab_menu, parent, false))
    }

    protected fun bindItem(holder: HomeTabMenuBinder.HomeTabMenuViewHolder, item: HomeBean) {
        holder.bind(item)
    }

    class HomeTabMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Kept in the holder between binds only so the previous list can be emptied before a
         * rebind replaces it.
         */
        private var items: Items?=null
        private var adapter:MultiTypeAdapter?=null
        fun bind(item: HomeBean) {
            items?.clear()
            items=null
            adapter=null
            val menutab = ArrayList<ChannelEntity>()
            // A null or empty tabMenu yields eight entries (0..7 is inclusive), each built from
            // all-null arguments. The sub binder draws such an entry in its placeholder look when
            // its menu_icon and menu_name are null.
            if(item.tabMenu.isNullOrEmpty()){
                // placeholder entries while no menu data is available
                for(i in 0..7){
                    menutab.add(ChannelEntity(null,null,null,null,null))
                }
            }else{
                menutab.addAll(item.tabMenu!!)
            }
            adapter = MultiTypeAdapter()
            items = Items()
            items?.addAll(menutab)
            adapter?.items = items!!
            adapter?.register(ChannelEntity::class.java, HomeTabMenuSubBinder())
            itemView.findViewById<RecyclerView>(R.id.home_tab_menu_layout).adapter = adapter
        }
    }
}
