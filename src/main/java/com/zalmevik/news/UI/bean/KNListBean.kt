/*
 * Wraps one page of KNBean items with paging counters; unlike HomeBean, every field is required
 * and has no default.
 */
package com.zalmevik.news.UI.bean

import java.io.Serializable

data class KNListBean(
    val total: Int,
    val per_page: Int,
    val current_page: Int,
    val last_page: Int,
    val page_data: List<KNBean>
): Serializable{
    override fun toString(): String {
        return "KNListBean(total=$total, per_page=$per_page, current_page=$current_page, last_page=$last_page, page_data=$page_data)"
    }
}
