/*
 * Defines the callbacks for the personal verification form and the presenter behind its three
 * NewsApi calls: SMS code request, photo upload and final submission. Each call reports back
 * through one success and one error method on the view. Submission results are handed to
 * executors.mainExecutor. Upload and SMS results are delivered directly from the callback, and
 * upload results and SMS errors are dropped once the view's isComplete() is false. The phone
 * number is checked locally before any SMS request is sent.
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

class PersonalInfoContract {

    /**
     * 个人实名信息视图接口
     */
    interface PersonalInfoView : Completable<PersonalInfoPresenter> {
        fun onSmsCodeReceived(info: SmsCodeBean?)

        fun onSubmitSuccess(message: String?)

        fun onSubmitError(message: String?)

        fun onSmsError(message: String?)

        fun onAvatarUploaded(url: String?)

        fun onAvatarUploadError(error: String?)
    }

    class PersonalInfoModel : BaseModel()

    /**
     * 处理短信发送与实名信息提交的逻辑
     */
    class PersonalInfoPresenter(view: PersonalInfoView) : BasePresenter<PersonalInfoView>(view) {

        override fun createModel(): PersonalInfoModel {
            return PersonalInfoModel()
        }

        /**
         * The bean is passed on unchanged; on success the view receives the response's info text,
         * or null when the response body is null; on error it receives the throwable's message.
         */
        fun submitInfo(bean: KNSubmitDataBean) {
            NewsApi.instance.submitData(bean, object : NewsApi.Callback<DefaultInfoBean> {
                override fun onSuccess(info: DefaultInfoBean?) {
                    executors.mainExecutor.execute {
                        view?.onSubmitSuccess(
                            if (info != null) info.info else null
                        )
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    executors.mainExecutor.execute {
                        view?.onSubmitError(
                            throwable.message
                        )
                    }
                }
            })
        }

        /**
         * The argument is sent as-is to updateAvatar. Both success and error are forwarded only
         * while the view reports isComplete() as true; otherwise they are dropped without notice.
         */
        fun uploadAvatar(file: String) {
            NewsApi.instance
                .updateAvatar(file, object : NewsApi.Callback<AvatarUrlBean?> {
                    override fun onSuccess(info: AvatarUrlBean?) {
                        if (view?.isComplete() == true) {
                            view?.onAvatarUploaded(
                                if (info != null) info.info else null
                            )
                        }
                    }

                    override fun onError(throwable: KNNetThrowable) {
                        if (view?.isComplete() != true) {
                            return
                        }
                        view?.onAvatarUploadError(
                            throwable.message
                        )
                    }
                })
        }

        fun requestSmsCode(phone: String?) {
            // Invalid input stops here, because validatePhone has already queued its error message
            // to the view; the phone!! below cannot throw, since empty or null input was rejected.
            if (validatePhone(phone)) {
                NewsApi.instance.sendSmsCode(
                    phone!!,
                    2,
                    object : NewsApi.Callback<SmsCodeBean?> {
                        override fun onSuccess(data: SmsCodeBean?) {
                            view?.onSmsCodeReceived(data)
                        }

                        override fun onError(throwable: KNNetThrowable) {
                            if (view?.isComplete() != true) {
                                return
                            }
                            view?.onSmsError(
                                throwable.message
                            )
                        }
                    }
                )
            }
        }

        /**
         * Returns false after queueing a message on the main executor. Null or empty input fails
         * the first check. Anything that is not exactly eleven digits fails the second; for
         * example, "1380013800" has ten digits, and "138-0013-8000" contains dashes.
         */
        private fun validatePhone(phone: String?): Boolean {
            if (TextUtils.isEmpty(phone)) {
                executors.mainExecutor
                    .execute { view?.onSmsError("请填写手机号码") }
                return false
            }
            if (!phone!!.matches(Regex("^\\d{11}$"))) {
                executors.mainExecutor
                    .execute { view?.onSmsError("请填写正确的手机号码") }
                return false
            }
            return true
        }
    }
}
