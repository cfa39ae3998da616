/*
 * Loads the app configuration for the about screen through a model, view and presenter. The view
 * calls loadConfig, the presenter requests the config, and the result comes back through
 * showConfig or showError. Both callbacks check isComplete first, so a view that has gone away
 * gets no call.
 */
package com.zalmevik.news.UI.main.mine

import com.zalmevik.news.UI.bean.ConfigBean
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.zalmevik.news.util2.SessionStore
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

/**
 *    desc   : 关于
 */
class AboutPage {


    /**
     *    desc   : M
     */
    class AboutModel : BaseModel() {

    }

    /**
     *    desc   : V
     */
    interface AboutView : Completable<AboutPresenter> {

        fun showConfig(code :Int,config: ConfigBean?)

        fun showError(message: String)

    }


    /**
     *    desc   :  P
     */
    class AboutPresenter(view: AboutView) : BasePresenter<AboutView>(view) {

        override fun createModel() = AboutModel()

        //获取 应用配置
        fun loadConfig(code :Int){
            // code is not sent with the request. It is only handed back to showConfig.
            NewsApi.instance.fetchConfig(object:NewsApi.Callback<ConfigBean>{

                override fun onSuccess(bean: ConfigBean?) {
                    // This save comes before the view check, so the config is stored whatever
                    // state the view is in.
                    SessionStore.saveConfig(bean)
                    if (view?.isComplete() == true) {
                        view?.showConfig(code,bean)
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    if (view?.isComplete() == true) {
                        // On failure nothing is saved, and the view gets this fixed message
                        // instead of the throwable's.
                        view?.showError("请重新打开关于我们")
                    }
                }

            })
        }

    }

}
