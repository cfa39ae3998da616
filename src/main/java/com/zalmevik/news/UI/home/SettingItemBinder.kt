/*
 * Binds SettingItem entries to rows that show an icon, a title and tips, and sends row taps to the
 * optional OnSettingItemClickListener given to the binder. A divider line under each row is shown
 * or hidden per item type.
 */
package com.zalmevik.news.UI.home

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.SettingItem
import me.drakeet.multitype.ItemViewBinder

class SettingItemBinder(private val clickListener: OnSettingItemClickListener? = null) : ItemViewBinder<SettingItem, RecyclerView.ViewHolder>() {

    /**
     * The row click handler reads the listener through this accessor; it can return null, and then
     * taps do nothing.
     */
    fun getListener() = clickListener

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder {
        return createHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: SettingItem) {
        // The cast holds because createHolder only ever builds SettingViewHolder instances.
        bindHolder(holder as SettingViewHolder,item)

    }

    protected fun createHolder(inflater: LayoutInflater, parent: ViewGroup): SettingViewHolder {

        return SettingViewHolder(inflater.inflate(R.layout.item_mine_setting, parent, false))
    }

    protected fun bindHolder(holder: SettingViewHolder, item: SettingItem) {



        holder.bind(item)
        // A new listener on each bind captures this item, so a recycled row reports the item it
        // now shows.
        holder.itemView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                getListener()?.onSettingClick(item)
            }

        })
    }

    class SettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: SettingItem) {
            // item.icon must be a drawable resource id; icon, title and tips are looked up with
            // ?., so a layout that lacks one of them skips that field.
            itemView.findViewById<ImageView>(R.id.icon)?.setImageResource(item.icon)
            itemView.findViewById<TextView>(R.id.title)?.apply { text=item.title }
            itemView.findViewById<TextView>(R.id.tips)?.apply { text=item.tips }
            // Type 3 hides the divider and every other type shows it, so a recycled row gets it back.
            // mine_bottom_line is looked up without a null check, so the layout must contain it.
            if (item.type==SettingItem.TYPE_VERSION){
                itemView.findViewById<View>(R.id.mine_bottom_line).visibility=View.GONE
            }else{
                itemView.findViewById<View>(R.id.mine_bottom_line).visibility=View.VISIBLE
            }
        }

    }

    interface OnSettingItemClickListener {
        fun onSettingClick(item:SettingItem)
    }
}
