/*
 * Groups the view, model and presenter for the account-type screen; the presenter is built from
 * its view and creates an empty model, so this screen holds no data logic of its own.
 */
package com.zalmevik.news.UI.registerKN.form

import com.quadario.common.mvpBase.BaseModel
import com.quadario.common.mvpBase.BasePresenter
import com.quadario.common.mvpBase.Completable

class AccountTypeContract {

    /**
     * 账户类型视图接口
     */
    interface AccountTypeView : Completable<AccountTypePresenter> {
    }

    class AccountTypeModel : BaseModel()

    class AccountTypePresenter(view: AccountTypeView) : BasePresenter<AccountTypeView>(view) {

        override fun createModel(): AccountTypeModel {
            return AccountTypeModel()
        }
    }
}
