/*
 * Binds KNBean items to list rows that show a Glide-loaded icon, the name, the info text and a
 * follow button. A tap on the row opens the detail screen through ItemClickListener. A tap on the
 * button goes to the optional OnKNItemClickListener given to the binder. The button's text and
 * enabled state follow bean.isAttention(), so an item that is already followed shows a disabled
 * button.
 */
package com.zalmevik.news.UI.home

import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.KNBean
import com.quadario.common.weight.CircleImageView
import me.drakeet.multitype.ItemViewBinder

class KNSubItemBinder(private val clickListener: OnKNItemClickListener? = null) : ItemViewBinder<KNBean, RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder {
        return createHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: KNBean) {
        // The cast holds because onCreateViewHolder only ever creates KNViewHolder instances.
        bindHolder(holder as KNViewHolder,item)

    }

    protected fun createHolder(inflater: LayoutInflater, parent: ViewGroup): KNViewHolder {

        return KNViewHolder(inflater.inflate(R.layout.items_kn_sub, parent, false))
    }

    protected fun bindHolder(holder: KNViewHolder, item: KNBean) {

        // adapterPosition is read at bind time, so the listener gets the row's position as it was
        // when bound, not when it is tapped.
        holder.bind(item,holder.adapterPosition, clickListener)
        // A new ItemClickListener on each bind keeps a recycled row pointing at the item it now
        // shows.
        holder.itemView.setOnClickListener(ItemClickListener(holder,item))
    }

    class KNViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(bean: KNBean, position: Int, listener: OnKNItemClickListener?) {

            // Views are looked up by id on every bind, and the button listener is replaced each
            // time, so a recycled row reports its current bean.
            Glide.with(itemView).asBitmap().load(bean.icon).into(itemView.findViewById<CircleImageView>(R.id.kn_item_icon))
            itemView.findViewById<TextView>(R.id.kn_item_name).text =bean.name
            itemView.findViewById<TextView>(R.id.kn_item_info).text =bean.info
            itemView.findViewById<TextView>(R.id.kn_item_button).text =if (bean.isAttention()) {
                "已关注"
            }else{
                "去关注"
            }
            itemView.findViewById<TextView>(R.id.kn_item_button).isEnabled =bean.isAttention().not()
            itemView.findViewById<TextView>(R.id.kn_item_button).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // The button is disabled for 500 ms so a double tap reaches the listener once,
                    // and stays disabled once the bean is followed.
                    v?.isEnabled=false
                    val handler=Handler()
                    handler.postDelayed(object : Runnable{
                        override fun run() {
                            itemView.findViewById<TextView>(R.id.kn_item_button)?.isEnabled=!bean.isAttention()
                        }
                    },500)
                    // With no listener, a tap only disables the button for the 500 ms window.
                    listener?.onItemClick(position, bean)
                }

            })
        }

    }

    interface OnKNItemClickListener {
        fun onItemClick(position: Int, bean: KNBean)
    }
}
