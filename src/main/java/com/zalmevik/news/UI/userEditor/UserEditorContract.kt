/*
 * Sets out the MVP contract for the user editor: an empty model, a view with two upload callbacks,
 * and a presenter that sends the Base64 avatar to NewsApi.uploadAvatar. Success is reported with
 * the bean's info field and failure with the throwable's message.
 */
package com.zalmevik.news.UI.userEditor

import com.zalmevik.news.UI.bean.AvatarUrlBean
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class UserEditorContract {

    class UserEditorModel: BaseModel(){

    }

    interface UserEditorView : Completable<UserEditorPresenter>{
        fun onAvatarUploaded(avatarUrl:String?)
        fun onUploadFailed(message:String?)
    }

    class UserEditorPresenter : BasePresenter<UserEditorView> {
        constructor(view:UserEditorView):super(view){

        }
        override fun createModel(): UserEditorModel {
            return UserEditorModel()
        }
        /**
         * file is the Base64 image text, not a path. Each result reaches the view only if a view
         * is attached and isComplete() is true; otherwise it is dropped.
         */
        fun uploadAvatar(file:String){
            NewsApi.instance.uploadAvatar(file,object :NewsApi.Callback<AvatarUrlBean>{
                override fun onSuccess(data: AvatarUrlBean?) {
                    view?.run {
                        if (isComplete()){
                            onAvatarUploaded(data?.info)
                        }
                    }
                }

                override fun onError(throwable: KNNetThrowable) {
                    view?.run {
                        if (isComplete()){
                            onUploadFailed(throwable.message)
                        }
                    }
                }

            })
        }
    }

}
