/*
 * Shows the list in a refresh and load-more layout and drives it through the presenter. Loading
 * starts with a status request, made on init, on pull-to-refresh or on bus events 1001 and 1008,
 * and only when logged in. showStatus then sets the register button's text and action, and for
 * statuses 2, 3 and 4 calls refresh, whose pages come back through showList. The items list backs
 * the adapter: it is replaced on page 1, appended on later pages and edited in place when a follow
 * succeeds.
 */
package com.zalmevik.news.UI.main.kn

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.ConfigBean
import com.zalmevik.news.UI.bean.KNBean
import com.zalmevik.news.UI.home.KNSubItemBinder
import com.zalmevik.news.UI.login.LoginActivity
import com.zalmevik.news.UI.registerKN.KNRegisterActivity
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.SessionStore
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.android.synthetic.main.fragment_kn.*

import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class HotNumberFragment:BaseFragment<HotNumberContract.HotNumberPresenter>(),HotNumberContract.HotNumberView {


    /**
     * Created on first use through the adapter getter at the end of the class.
     */
    private val adapterLazy = lazy { MultiTypeAdapter() }

    /**
     * This same instance is set as adapter.items, so each change to it must be followed by a
     * notify call on the adapter.
     */
    private val items = Items()

    override fun createPresenter(): HotNumberContract.HotNumberPresenter {
        return HotNumberContract.HotNumberPresenter(this)
    }

    override fun getLayoutId(): Int {
        // The status bar mode is switched as a side effect of asking for the layout id.
        updateStatusBarMode(true)
        return R.layout.fragment_kn
    }

    override fun initData(savedInstanceState: Bundle?) {
        setCenterTitle("地热号")

        // This first listener picks login or registration from the session; showStatus replaces it
        // once a status arrives.
        kn_fragment_register?.setOnClickListener {
            if (SessionStore.isLoggedIn()) {
                startActivity(Intent(activity, KNRegisterActivity::class.java))
            } else {
                startActivity(Intent(activity, LoginActivity::class.java))
            }
        }

        xrefreshview?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshlayout: RefreshLayout?) {
                getPresenter()?.loadMore()
            }

            // Pull-to-refresh asks for the status, not the list; the list reload comes from
            // showStatus. When logged out, the spinner is closed at once because no callback will
            // arrive to close it.
            override fun onRefresh(refreshlayout: RefreshLayout?) {
                if (SessionStore.isLoggedIn()) {
                    getPresenter()?.loadRegisterStatus()
                } else refreshlayout?.finishRefresh()
            }
        })
        adapter.register(KNBean::class.java, KNSubItemBinder(itemClickListener))
        adapter.items = items
        mRecyclerView?.adapter = adapter

        // When logged out, nothing loads here; loading waits for a login-related bus event or a
        // pull.
        if (SessionStore.isLoggedIn()) {
            getPresenter()?.loadRegisterStatus()
        }
    }


    private val itemClickListener = object : KNSubItemBinder.OnKNItemClickListener {
        override fun onItemClick(position: Int, item: KNBean) {
            // Every click sends a follow request for the row, whatever the item's current follow
            // value.
            getPresenter()?.loadFollow(item.knhid, position, item)

        }
    }

    override fun showList(page: Int, datas: List<KNBean>?) {
        // Page 1 ends the refresh spinner and either shows the empty view for null or empty data
        // or replaces all items.
        if (page == 1) {
            xrefreshview?.finishRefresh(true)
            if(datas.isNullOrEmpty()) {
                kn_tab_not_data?.visibility = View.VISIBLE
                // With the list layout gone, it becomes visible again only when a later first page
                // returns data.
                xrefreshview?.visibility = View.GONE
            } else {
                kn_tab_not_data?.visibility = View.GONE
                xrefreshview?.visibility = View.VISIBLE
                items.clear()
                items.addAll(datas)
                adapter.notifyDataSetChanged()
            }
        }else {
            xrefreshview?.finishLoadMore(true)
            if(datas.isNullOrEmpty()) {
                // An empty later page marks the end of the data; showListError and the refresh
                // path in updateFollow open paging again.
                xrefreshview?.setNoMoreData(true)
            } else {
                // Appended rows start at the old size; for example, with 10 rows present, 10 new
                // rows are inserted at positions 10 to 19.
                val startPosition = items.size
                items.addAll(datas)
                adapter.notifyItemRangeInserted(startPosition,datas.size)
            }
        }
    }

    override fun showListError(page: Int, error: String?) {
        if (page == 1) {
            xrefreshview?.finishRefresh(true)
        }else {
            xrefreshview?.finishLoadMore(true)
            // Paging stays open, so the user can load more again.
            xrefreshview?.setNoMoreData(false)
        }
        if (error != null) {
            ToastHelper.showToast(error)
        }
    }

    override fun showStatus(status: String?) {
        // Ignored once detached, because several cases start activities with the activity as
        // context.
        if(activity == null) return
        // Both are switched on first, so only the "1" case leaves them off.
        xrefreshview?.setEnableRefresh(true)
        xrefreshview?.setEnableLoadMore(true)
        // "1" makes the button open registration and turns paging off; "2" removes the click
        // action and reloads; "3" and "4" make it open the write page and reload; any other value,
        // null included, hides the button and just ends the spinner.
        when (status) {
            "1" -> {
                kn_fragment_register?.visibility = View.VISIBLE
                tv_text?.text = "申请地热号"
                kn_fragment_register?.setOnClickListener {
                    startActivity(Intent(activity, KNRegisterActivity::class.java))
                }
                xrefreshview?.finishRefresh()
                xrefreshview?.setEnableRefresh(false)
                xrefreshview?.setEnableLoadMore(false)
            }
            "2" -> {
                kn_fragment_register?.visibility = View.VISIBLE
                tv_text?.text = "申请审核中"
                kn_fragment_register?.setOnClickListener(null)
                getPresenter()?.refresh()
            }
            "3", "4" -> {
                kn_fragment_register?.visibility = View.VISIBLE
                tv_text?.text = "发布新闻"
                kn_fragment_register?.setOnClickListener {
                    val config =  SessionStore.getConfig()
                    // With no write URL cached, the click fetches the config instead, and
                    // showConfig opens the page once that request succeeds.
                    if (TextUtils.isEmpty(config?.url_knhwrite)) {
                        getPresenter()?.loadConfig()
                    } else {
                        SessionStore.getUserToken()
                        startActivity(Intent(activity, WebActivity::class.java).putExtra("title", "发布新闻").putExtra("url", config?.url_knhwrite))
                    }
                }
                getPresenter()?.refresh()
            }
            else -> {
                kn_fragment_register?.visibility = View.GONE
                xrefreshview?.finishRefresh()
            }
        }
    }

    override fun showLoadError(error: String?) {
        // Ends the spinner as failed; the list and its visibility are left as they were.
        xrefreshview?.finishRefresh(false)
        if (error != null) {
            ToastHelper.showToast(error)
        }
    }
    override fun showConfig(config: ConfigBean?) {
        if (config != null) {
            startActivity(Intent(activity, WebActivity::class.java).putExtra("title", "发布新闻").putExtra("url", config?.url_knhwrite))
        }
    }

    override fun showConfigError(error: String?) {
        if (error != null) {
            ToastHelper.showToast(error)
        }
    }

    override fun updateFollow(result: String?, position: Int, item: KNBean) {
        // The row is updated only if the position is still in range and still holds the same
        // knhid. If the list changed since the click, for example after a refresh, the whole list
        // is reloaded and paging is opened again. An out-of-range position does nothing.
        if (items.size > position) {
            val itemCurrent = items[position]
            if (itemCurrent is KNBean && itemCurrent.knhid == item.knhid) {
                itemCurrent.follow = "yes"
                // The item is passed as the payload, so the binder can apply a partial update.
                adapter.notifyItemChanged(position, itemCurrent)
                return
            }
            getPresenter()?.refresh()
            xrefreshview?.setNoMoreData(false)
        }
    }

    override fun showFollowError(error: String?) {
        if (error != null) {
            ToastHelper.showToast(error)
        }
    }

    override fun onEvent(event: BusEvent?) {
        super.onEvent(event)

        // 1009 marks every row with a matching knhid as followed, so repeated entries of the same
        // knhid are all updated.
        when (event?.code) {
            1001, 1008 -> {
                if (SessionStore.isLoggedIn()) {
                    getPresenter()?.loadRegisterStatus()
                }
            }
            // 1009 事件的 payload 为已订阅的 knhid
            1009 -> {
                val knId = event?.payload as String
                val listItem = adapter.items

                for ((index, item) in listItem.withIndex()) {
                    if (item is KNBean && item.knhid == knId) {
                        item.follow = "yes"
                        adapter.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    override fun useEventBus(): Boolean {
        return true
    }

    /**
     * The presenter checks this before its config callbacks touch this fragment.
     */
    override fun isComplete(): Boolean {
        return LifecycleChecker.isFragmentAlive(this)
    }


    private val adapter: MultiTypeAdapter
        get() {
            return adapterLazy.value
        }
}
