/*
 * Shows a home item's banner list as a swiping carousel in one row of the home feed. bind stops
 * early for an empty list, then installs an adapter that fills each page's caption and image. It
 * then sets a click delegate, turns on auto play, and hands the list to the carousel with the
 * per-page layout. Tapping a page opens the web screen with that page's URL and title, but only
 * when the URL is non-empty.
 */
package com.zalmevik.news.UI.home

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.bingoogolapple.bgabanner.BGABanner
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.HomeBannerBean
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.web.WebActivity
import com.quadario.common.ThreePkg.ImageLoader
import me.drakeet.multitype.ItemViewBinder

class BannerItemBinder : ItemViewBinder<HomeBean, BannerItemBinder.BannerViewHolder>(){

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): BannerViewHolder {
        val view = inflater.inflate(R.layout.item_home_banner_new, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, item: HomeBean) {
        holder.bind(item)
    }

    class BannerViewHolder(view: View): RecyclerView.ViewHolder(view){

        fun bind(item: HomeBean) {
            // Only an empty list returns here; a null banner list passes through and reaches
            // setData as null.
            if (item.banner?.isEmpty() == true) return
            var strList = arrayListOf<String>()
            item.banner?.forEach {
                strList.add(it.banner_title)
            }

            itemView.findViewById<BGABanner>(R.id.item_home_banner)
                .setAdapter(object : BGABanner.Adapter<View, HomeBannerBean> {

                    override fun fillBannerItem(
                        banner: BGABanner?,
                        itemView: View,
                        model: HomeBannerBean?,
                        position: Int
                    ) {
                        itemView.findViewById<TextView>(R.id.sub_home_banner_text).run {
                            this.text = model?.banner_title
                        }
                        // The context comes from the holder's row view, written as
                        // this@BannerViewHolder because the adapter's itemView parameter shadows
                        // it.
                        ImageLoader.loadImage(this@BannerViewHolder.itemView.context,model?.banner_image,itemView.findViewById<ImageView>(R.id.sub_home_banner_img))
                    }
                })

            itemView.findViewById<BGABanner>(R.id.item_home_banner).setDelegate(BannerClickListener())

            // Auto play is set only for a non-null list, and after the early return that list is
            // never empty here, so the flag is true.
            item.banner?.let {
                itemView.findViewById<BGABanner>(R.id.item_home_banner).setAutoPlayAble(it.isNotEmpty())
            }
            itemView.findViewById<BGABanner>(R.id.item_home_banner)
                .setData(R.layout.sub_item_home_banner_new, item.banner, null)
        }

        class BannerClickListener  : BGABanner.Delegate<View, HomeBannerBean> {
            override fun onBannerItemClick(banner: BGABanner?, itemView: View?, model: HomeBannerBean?, position: Int) {
                // Nothing happens unless the page's URL is non-empty and the tapped view and its
                // context are present; the title travels with the URL as a second extra.
                if(!model?.banner_url.isNullOrEmpty() && itemView != null && itemView?.context != null){
                    itemView?.let {
                        it.context?.let {context ->
                            val intent = Intent(itemView?.context,WebActivity::class.java)
                            intent.putExtra("url",model?.banner_url)
                            intent.putExtra("title",model?.banner_title)
                            context.startActivity(intent)
                        }
                    }
                }
            }
        }

    }
}
