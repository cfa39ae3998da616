/*
 * Defines the nickname-edit contract: an empty model, the view callbacks, and a presenter that
 * sends the new name with the stored user's lguser_mobile to NewsApi.updateUserInfo. Both result
 * callbacks reach the view only while isComplete() is true.
 */
package com.zalmevik.news.UI.editorNick

import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.zalmevik.news.util2.SessionStore
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

/**
 * @description: 修改昵称
 */
 class EditorNickContract {
   class EditorNickModel : BaseModel() {

    }

    interface EditorNickView : Completable<EditorNickPresenter> {
        fun onNickChanged(name: String, tip: String?)
        fun showMessage(msg: String?)
    }

     class EditorNickPresenter (view: EditorNickView) : BasePresenter<EditorNickView>(view) {

        override fun createModel(): BaseModel? = newModel

        /**
         * A getter, so each read builds a new EditorNickModel.
         */
        protected val newModel: EditorNickModel
            get() = EditorNickModel()

        fun updateNick(content: String) {
            NewsApi.instance.updateUserInfo(
                SessionStore.getUserInfo()?.lguser_mobile ?: "",
                content, object : NewsApi.Callback<UserInfoBean> {
                override fun onSuccess(t: UserInfoBean?) {
                    viewOf?.let {
                        if (it.isComplete()) {
                            // Reports the name that was sent; the returned UserInfoBean is not
                            // read.
                            viewOf?.onNickChanged(content, "修改成功")
                        }
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    viewOf?.let {
                        if (it.isComplete()) {
                            viewOf?.showMessage(throwable.message)
                        }
                    }

                }
            })
        }

         companion object {
             /**
              * Private extension that lets the anonymous callbacks reach BasePresenter's view.
              */
             private val EditorNickPresenter.viewOf: EditorNickView?
                 get() = view
         }
    }
}
