/*
 * Picks the item binder for each PageData by its type field: 1 gives text-image, 2 video and 3 ad.
 * Each class returned must be among those registered for PageData on the adapter.
 */
package com.zalmevik.news.UI.main.hotlist

import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.home.AdItemBinder
import com.zalmevik.news.UI.home.TextImageBinder
import com.zalmevik.news.UI.home.VideoItemBinder
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder

/**
 *      desc   : pageType 选择器
 */

object PageTypeSelector : ClassLinker<HomeBean.PageData> {

    override fun index(position: Int, item: HomeBean.PageData): Class<out ItemViewBinder<HomeBean.PageData, *>> {
        when (item.type) {
            1 -> return TextImageBinder::class.java
            2 -> return VideoItemBinder::class.java
            // Any other type value falls back to the text-image binder.
            3 -> return AdItemBinder::class.java
            else -> return TextImageBinder::class.java
        }
    }
}
