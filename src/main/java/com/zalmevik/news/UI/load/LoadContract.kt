/*
 * Defines the load screen's presenter and view contract: requestToken fires a token fetch and a
 * config fetch, stores both results in SessionStore, and reports only the token outcome to the
 * view. The config result is stored without telling the view.
 */
package com.zalmevik.news.UI.load

import com.zalmevik.news.UI.bean.ConfigBean
import com.zalmevik.news.UI.bean.TokenBean
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.NewsApi.Callback
import com.zalmevik.news.http.remote.KNNetThrowable
import com.zalmevik.news.util2.SessionStore
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable
import com.quadario.common.utils.Logger

class LoadContract {
    class LoadModel : BaseModel() {

    }


    class LoadPresenter(view: LoadView):BasePresenter<LoadView>(view) {

        override fun createModel(): LoadModel {
            return LoadModel()
        }


        fun requestToken() {
            // The view hears back only if it is non-null and still alive by isComplete; otherwise
            // the result is stored but nothing is shown.
            NewsApi.instance.fetchToken(object : Callback<TokenBean> {
                override fun onSuccess(bean: TokenBean?) {
                    bean?.let {
                        SessionStore.saveRefreshTokenTime(it.expires_time)
                    }
                    // Runs even for a null bean, then passing null for both the appid and the
                    // token.
                    SessionStore.saveToken( bean?.client?.appid,bean?.access_token)
                    if (null != getView() && getView()!!.isComplete()) {
                        getView()?.onDataLoaded()
                    }

                }

                override fun onError(throwable: KNNetThrowable) {
                    Logger.warn(throwable.message)
                    if (null != getView() && getView()!!.isComplete()) {
                        getView()?.onDataError(throwable.message)
                    }
                }

            })
            // Issued right after the token request, without waiting for its reply.
            fetchConfig()
        }


        private fun fetchConfig(){
            NewsApi.instance.fetchConfig(LoadConfigCallback())
        }

        class LoadConfigCallback : Callback<ConfigBean>{
            override fun onSuccess(bean: ConfigBean?) {
                SessionStore.saveConfig(bean)
            }

            override fun onError(throwable: KNNetThrowable) {

            }

        }



    }


    interface LoadView : Completable<LoadPresenter> {
        fun onDataError(message: String?)
        fun onDataLoaded()

    }
}
