/*
 * Defines the detail page contract: an empty model, the view callbacks, and a presenter that pages
 * through NewsApi.fetchKnhFeed for one knhid and sends follows through followKnh. currentPage is
 * the only paging state: refreshData resets it to 1 and loadMoreData advances it before asking.
 * setKnhId has to be called before the first request, or an empty id is sent.
 */
package com.zalmevik.news.UI.knDetail

import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.bean.KNBean
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

/**
 * @description: 地热号详情
 */
class KNDetailContract {
    class KNDetailModel : BaseModel() {

    }

    interface KNDetailView : Completable<KNDetailPresenter> {
        fun showMessage(msg: String?)
        fun onFollowSuccess(info: String?, item: KNBean)
        fun onDataLoaded(page: Int,result:ArrayList<HomeBean.PageData>?)
        fun onLoadError(page: Int,error:String?)
    }

    class KNDetailPresenter(view: KNDetailView) : BasePresenter<KNDetailView>(view) {
        private var currentPage = 1
        /**
         * Every feed request asks for 10 entries.
         */
        private var pageSize=10;
        private var knhId: String = "";

        override fun createModel(): BaseModel? {
            return newModel();
        }

        fun getCurrentPage(): Int {
            return currentPage;
        }

        fun refreshData() {
            currentPage=1
            requestPage();
        }

        fun loadMoreData() {
            // Advanced before the request: after page 1 a load-more asks for page 2, and if that
            // fails requestPage sets it back to 1.
            currentPage++;
            requestPage();
        }

        fun setKnhId( knhId:String) {
            this.knhId = knhId;
        }

        private fun requestPage() {
            // Both callbacks report the page this request asked for, even if a refresh has moved
            // currentPage since. A failed later page is taken back, so the next load-more asks for
            // it again.
            val page = currentPage
            NewsApi.instance.fetchKnhFeed(knhId,page,pageSize,object :NewsApi.Callback<HomeBean>{
                override fun onSuccess(t: HomeBean?) {
                    // A null HomeBean reaches the view as a null list, which it treats like an
                    // empty page.
                    viewOf?.onDataLoaded(page,t?.page_data);
                };

                override fun onError(throwable: KNNetThrowable) {
                    viewOf?.onLoadError(page,throwable.message);
                    if (page > 1) currentPage = page - 1;
                };

            })
        }

        fun followKN(knhId: String,item:KNBean) {
            NewsApi.instance.followKnh(knhId,object:NewsApi.Callback<String>{
                override fun onSuccess(t: String?) {
                    // Hands back the same KNBean passed to followKN, so the view updates that
                    // object.
                    viewOf?.onFollowSuccess(t,item);
                }
                override fun onError(throwable: KNNetThrowable) {
                    viewOf?.showMessage(throwable.message);
                }
            })
        }

        /**
         * Builds a new model on each call; createModel returns it.
         */
        protected fun newModel(): KNDetailModel {
            return KNDetailModel()
        }

        companion object {

            /**
             * Private extension that lets the anonymous callbacks reach BasePresenter's view.
             */
            private val KNDetailPresenter.viewOf: KNDetailView?
                get() = view
        }

    }
}
