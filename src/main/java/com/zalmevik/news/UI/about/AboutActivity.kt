/*
 * Supplies the base activity with the about layout, an AboutPresenter bound to this view and a
 * liveness check through LifecycleChecker; initData sets nothing up.
 */
package com.zalmevik.news.UI.about

import android.os.Bundle
import com.zalmevik.news.R
import com.zalmevik.news.UI.about.AboutContract.AboutPresenter
import com.zalmevik.news.UI.about.AboutContract.AboutView
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.LifecycleChecker

class AboutActivity : BaseActivity<AboutPresenter>(), AboutView {

    override fun createPresenter() = AboutPresenter(this)

    override fun isComplete() = LifecycleChecker.isActivityAlive(this)

    override fun getLayoutId() = R.layout.activity_about

    override fun initData(savedInstanceState: Bundle?) {

    }

}
