/*
 * Defines the MVP contract for a registration form: the View callbacks the screen implements, an
 * empty Model, and a Presenter. The Presenter forwards submission, license-image upload and
 * SMS-code requests to NewsApi.instance and routes each result to the matching View method. Submit
 * results and phone-check errors are posted to executors.mainExecutor. Upload and SMS callbacks
 * call the view directly, and the upload results and the SMS error are delivered only when the
 * view reports isComplete().
 */
package com.zalmevik.news.UI.registerKN.form

import android.text.TextUtils
import com.zalmevik.news.UI.bean.AvatarUrlBean
import com.zalmevik.news.UI.bean.DefaultInfoBean
import com.zalmevik.news.UI.bean.SmsCodeBean
import com.zalmevik.news.UI.bean.request.KNSubmitDataBean
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class RegisterContract {
    /**
     * Extends Completable so the Presenter can ask isComplete() before delivering some results;
     * each request has its own success and error method.
     */
    interface View : Completable<Presenter> {
        fun showSubmitSuccess(info: String?)
        fun showError(error: String?)
        fun showLicenseImage(info: String?)
        fun showLicenseError(error: String?)
        fun showSmsCode(info: SmsCodeBean?)
        fun showSmsError(error: String?)
    }

    class Model :BaseModel()

    class Presenter(view: View) : BasePresenter<View>(view) {
        override fun createModel() = Model()

        /**
         * Sends the bean unchanged with no field checks here, so callers validate first; both
         * outcomes hop onto the main executor before touching the view.
         */
        fun submit(bean: KNSubmitDataBean) {

            NewsApi.instance.submitData(bean, object : NewsApi.Callback<DefaultInfoBean> {
                override fun onSuccess(bean: DefaultInfoBean?) {
                    executors.mainExecutor.execute {
                        view?.showSubmitSuccess(bean?.info)
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    executors.mainExecutor.execute {
                        view?.showError(throwable.message)
                    }
                }

            })
        }

        /**
         * The string is passed straight to updateAvatar, and the view receives the returned info
         * string, which the fragment loads as the license image.
         */
        fun uploadAvatar(file: String) {
            NewsApi.instance.updateAvatar(file, object : NewsApi.Callback<AvatarUrlBean> {
                override fun onSuccess(bean: AvatarUrlBean?) {
                    if (view?.isComplete() == true) {
                        view?.showLicenseImage(bean?.info)
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    if (view?.isComplete() == true) {
                        view?.showLicenseError(throwable.message)
                    }
                }

            })
        }

        /**
         * Nothing is sent when checkPhone fails, because the error has already been posted to the
         * view; the non-null assertion is covered by that check.
         */
        fun sendSmsCode(phone: String?) {
            if (checkPhone(phone)) {
                NewsApi.instance.sendSmsCode(
                    phone!!,
                    2,
                    object : NewsApi.Callback<SmsCodeBean?> {
                        override fun onSuccess(bean: SmsCodeBean?) {
                            view?.showSmsCode(bean)
                        }

                        override fun onError(throwable: KNNetThrowable) {
                            if (view?.isComplete() == true) {
                                view?.showSmsError(throwable.message)
                            }
                        }
                    })
            }
        }

        /**
         * Accepts exactly eleven digits: "13800138000" passes, while "1380013800" (ten digits),
         * "+8613800138000" or a value with spaces fails. Null and empty input fail the first test,
         * so the regex never sees null.
         */
        private fun checkPhone(phone: String?): Boolean {
            if (TextUtils.isEmpty(phone))
            {
                executors.mainExecutor.execute {
                    view?.showSmsError("请填写手机号码")
                }
                return false
            }


            if (!phone!!.matches(Regex("^\\d{11}$"))) {
                executors.mainExecutor.execute {
                    view?.showSmsError("请填写正确的手机号码")
                }
                return false
            }


            return true
        }
    }
}
