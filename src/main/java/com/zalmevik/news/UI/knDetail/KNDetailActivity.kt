/*
 * Shows one KNBean's header and a paged feed of its entries. initData takes the bean from the
 * "KNBean" extra, binds the header, hands knhid to the presenter, registers the item binders and
 * starts a refresh; the refresh layout then drives refreshData and loadMoreData. Each result or
 * error returns with its page number: page 1 replaces the list, later pages append, and an empty
 * later page closes paging. The follow button disables itself on tap, then is re-bound by
 * onFollowSuccess or re-enabled by showMessage.
 */
package com.zalmevik.news.UI.knDetail

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.bean.KNBean
import com.zalmevik.news.UI.home.AdItemBinder
import com.zalmevik.news.UI.home.MultiBannerBinder
import com.zalmevik.news.UI.home.TextImageBinder
import com.zalmevik.news.UI.home.VideoItemBinder
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.showToast
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.weight.EmptyRecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.quadario.common.weight.CircleImageView
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

/**
 * @description: 地热号详情界面
 */
class KNDetailActivity : BaseActivity<KNDetailContract.KNDetailPresenter>(), KNDetailContract.KNDetailView {
    /**
     * The adapter reads this same Items instance, so every change here needs a notify call
     * afterwards.
     */
    private var  items: Items = Items()
    private var adapter: MultiTypeAdapter? = null
    /**
     * Set only when the intent extra is a KNBean.
     */
    private var knBean: KNBean? = null

    override fun createPresenter(): KNDetailContract.KNDetailPresenter? = KNDetailContract.KNDetailPresenter(this)

    override fun getLayoutId(): Int = R.layout.activity_kn_detail

    /**
     * If the KNBean extra is missing, a toast is shown and the page closes without running the
     * steps below.
     */
    override fun initData(savedInstanceState: Bundle?) {
        //        设置上一页
        showBack();
        setCenterTitle("地热号");

        val serializable = intent.getSerializableExtra("KNBean");
        if (serializable is KNBean) {
            knBean = serializable;
            bindKNBean(serializable);
        } else {
            "内容有误".showToast();
            onBackPressed();
            return
        }
        // Must run before autoRefresh below, because every feed request uses this id.
        getPresenter()?.setKnhId(knBean?.knhid ?: "");

        adapter = MultiTypeAdapter();
        adapter?.setItems(items);
        // All PageData entries share three binders; KNDetailItemClassLinker picks one per item.
        adapter?.register(HomeBean.PageData::class.java)?.let {
            it.to(VideoItemBinder(), TextImageBinder(), AdItemBinder())?.let { c ->
              c.withClassLinker(KNDetailItemClassLinker);
            };
        };
        adapter?.register(HomeBean::class.java, MultiBannerBinder());

        findViewById<EmptyRecyclerView>(R.id.mRecyclerView)?.let {
            it.adapter=adapter;
        };

        findViewById<SmartRefreshLayout>(R.id.xrefreshview)?.let {
            it.setOnRefreshLoadMoreListener(object : com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener {
                override fun onLoadMore(refreshlayout: com.scwang.smartrefresh.layout.api.RefreshLayout?) {
                    getPresenter()?.loadMoreData();
                };

                override fun onRefresh(refreshlayout: com.scwang.smartrefresh.layout.api.RefreshLayout?) {
                    getPresenter()?.refreshData();
                    findViewById<SmartRefreshLayout>(R.id.xrefreshview)?.let {
                        // Reopens paging that an empty later page or a failed first page closed.
                        it.setNoMoreData(false);
                    };
                };
            });
        };

        findViewById<EmptyRecyclerView>(R.id.mRecyclerView)?.let {
            it.showEmptyMessage(R.drawable.wuneirong, "暂无数据哦~");
        };

        findViewById<SmartRefreshLayout>(R.id.xrefreshview)?.let {
            // Starts the first load through the onRefresh listener, so the listener has to be set
            // before this call.
            it.autoRefresh();
        };

    }

    /**
     * Runs at setup and again after a follow succeeds, so it sets every field and the click
     * listener each time.
     */
    private fun bindKNBean(b: KNBean) {
        Glide.with(this).asBitmap().load(b.icon).into(findViewById<CircleImageView>(R.id.kn_detail_icon));
        findViewById<TextView>(R.id.kn_detail_name).let {
            it.text = b.name;
        };
        findViewById<TextView>(R.id.kn_detail_info).let {
            it.text = "简介:" + b.info;
        };
        findViewById<TextView>(R.id.kn_detail_attention).let {
            it.text = "关注：" + b.attention;
        };
        findViewById<TextView>(R.id.kn_detail_button).let {
            // Text and enabled state both follow isAttention(): a followed bean shows a disabled
            // button.
            it.text = if (b.isAttention()) "已关注" else "去关注";
        };
        findViewById<TextView>(R.id.kn_detail_button).let {
            it.isEnabled = !b.isAttention();
        };

        findViewById<TextView>(R.id.kn_detail_button).let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Disabled at once so repeat taps send no second request while one is running.
                    v.isEnabled = false;
                    getPresenter()?.followKN(b.knhid, b);
                };
            });
        };
    }

    override fun onDataLoaded(page: Int, result: java.util.ArrayList<HomeBean.PageData>?) {
        if (page == 1) {
            findViewById<SmartRefreshLayout>(R.id.xrefreshview)?.finishRefresh(true);
            result?.let {
                // A null or empty first page leaves the old items on screen.
                if (!it.isEmpty()) {
                    items.clear();
                    items.addAll(it);
                    adapter?.notifyDataSetChanged();
                }
            };

        } else {

            findViewById<SmartRefreshLayout>(R.id.xrefreshview)?.let {
                it.finishLoadMore(true);
            };

            if (result != null && !result.isEmpty()) {
                // Example: with 10 items shown and page 2 returning 10, entries are added at
                // positions 10 to 19 via notifyItemRangeInserted(10, 10).
                val startPos = items.size;
                items.addAll(result);
                adapter?.notifyItemRangeInserted(startPos, result.size);
            } else {
                // A null or empty later page ends load-more until the next refresh.
                findViewById<SmartRefreshLayout>(R.id.xrefreshview)?.let {
                    it.setNoMoreData(true);
                }
            };
        };
    }

    override fun onLoadError(page: Int, error: String?) {
        if (page == 1) {
            findViewById<SmartRefreshLayout>(R.id.xrefreshview)?.let {
                it.finishRefresh(true);
            }
        } else {
            findViewById<SmartRefreshLayout>(R.id.xrefreshview)?.let {
                it.finishLoadMore(true);
            }
        };
        // A failed later page leaves paging open, so the user can load more again.
        findViewById<SmartRefreshLayout>(R.id.xrefreshview)?.let {
            // After a failed first page load-more stays closed until onRefresh reopens it.
            it.setNoMoreData(page == 1);
        }
        error?.let {
            it.showToast()
        }
    }

    override fun onFollowSuccess(info: String?, item: KNBean) {
        // Marks the bean followed locally; the reply text info is not used.
        item.follow = "yes";
        bindKNBean(item);
        // Posted with the knhid of the followed bean.
        BusEvent.post(1009, item.knhid);
    }

    override fun showMessage(msg: String?) {
        // In this file only a failed follow calls this, so the button is enabled again for a
        // retry.
        findViewById<TextView>(R.id.kn_detail_button)?.let {
            it.isEnabled = true
        }
        msg?.let {
            it.showToast()
        }
    }

    override fun isComplete(): Boolean {
        return LifecycleChecker.isActivityAlive(this);
    }

    /** Picks the item binder for a page entry by its type. */
    private object KNDetailItemClassLinker : ClassLinker<HomeBean.PageData> {
        /**
         * Example: type 2 gives VideoItemBinder, type 3 gives AdItemBinder, and any other value
         * gives TextImageBinder.
         */
        override fun index(i: Int, t: HomeBean.PageData): Class<out ItemViewBinder<HomeBean.PageData, *>> {
            when (t.type) {
                2 -> return VideoItemBinder::class.java
                3 -> return AdItemBinder::class.java
                else -> return TextImageBinder::class.java
            }
        }
    }
}
