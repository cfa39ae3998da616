/*
 * Binds a home item's banner list to a carousel row, using its own row and page layouts. Page
 * images are loaded as bitmaps with Glide, and the banner titles are passed as the carousel's tip
 * texts. bind registers a page-change listener, then the adapter, then the click delegate, and
 * sets the data last. Any tap with a view and context opens the web screen with the page's URL and
 * title.
 */
package com.zalmevik.news.UI.home

import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.bingoogolapple.bgabanner.BGABanner
import com.bumptech.glide.Glide
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.HomeBannerBean
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.web.WebActivity
import me.drakeet.multitype.ItemViewBinder

class MultiBannerBinder : ItemViewBinder<HomeBean, MultiBannerBinder.MultiBannerViewHolder>(){

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): MultiBannerViewHolder {
        val view = inflater.inflate(R.layout.item_home_banner, parent, false)
        return MultiBannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: MultiBannerViewHolder, item: HomeBean) {
        holder.bind(item)
    }

    class MultiBannerViewHolder(view: View): RecyclerView.ViewHolder(view){

        fun bind(item: HomeBean) {
            // Only an empty list returns early; a null list continues and is handed to setData as
            // null.
            if (item.banner?.isEmpty() == true) return
            // Titles are collected in banner order, so entry n becomes the tip text of page n when
            // passed to setData below.
            var strList = arrayListOf<String>()
            item.banner?.forEach {
                strList.add(it.banner_title)
            }


            itemView.findViewById<BGABanner>(R.id.item_home_banner).setOnPageChangeListener(PageChangeListener())

            itemView.findViewById<BGABanner>(R.id.item_home_banner)
                .setAdapter(object : BGABanner.Adapter<View, HomeBannerBean> {

                    override fun fillBannerItem(
                        banner: BGABanner?,
                        itemView: View?,
                        model: HomeBannerBean?,
                        position: Int
                    ) {
                        // The page view parameter is nullable here, so a null view skips both the
                        // caption and the image.
                        itemView?.let {
                            it.findViewById<TextView>(R.id.sub_home_banner_text).run {
                                this.text = model?.banner_title
                            }

                            // Glide is tied to the holder's row view, so the request follows that
                            // view's host lifecycle, and asBitmap decodes a still bitmap, so an
                            // animated image shows a single frame.
                            Glide.with(this@MultiBannerViewHolder.itemView).asBitmap()
                                .load(model?.banner_image)
                                .into(it.findViewById<ImageView>(R.id.sub_home_banner_img))
                        }
                    }
                })

            itemView.findViewById<BGABanner>(R.id.item_home_banner).setDelegate(MultiBannerClickListener())

            itemView.findViewById<BGABanner>(R.id.item_home_banner)
                .setData(R.layout.sub_item_home_banner, item.banner, strList)
        }

        class PageChangeListener : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
            }

        }

        class MultiBannerClickListener  : BGABanner.Delegate<View, HomeBannerBean> {
            override fun onBannerItemClick(banner: BGABanner?, itemView: View?, model: HomeBannerBean?, position: Int) {
                // This check does not test the URL, so a page whose URL is null or empty still
                // starts the web screen with that value.
                if(itemView != null && itemView?.context != null){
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
