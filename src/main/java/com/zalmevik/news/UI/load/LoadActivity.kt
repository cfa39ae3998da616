/*
 * Shows a splash screen while a token request runs, then opens MainActivity only once three
 * conditions hold together: the activity is alive, the splash is marked done, and the token
 * request has replied. The presenter's reply, through onDataLoaded or onDataError, reveals the
 * skip label and starts the countdown. The countdown, the skip label and a bus event mark the
 * splash done and then call checkAndEnterMain.
 */
package com.zalmevik.news.UI.load

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.zalmevik.news.R
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.CountdownTimer
import com.zalmevik.news.util2.SessionStore
import com.quadario.common.ThreePkg.ImageLoader
import kotlinx.android.synthetic.main.activity_load.*

class LoadActivity : BaseActivity<LoadContract.LoadPresenter>(), LoadContract.LoadView {

    private var timer: CountdownTimer? = null
    // Set from four places, but on its own it never leaves the screen, because checkAndEnterMain
    // also waits for tokenReplied.
    var splashDone: Boolean = false
    private var tokenReplied: Boolean = false

    override fun getLayoutId(): Int = R.layout.activity_load

    override fun useEventBus(): Boolean = true

    override fun createPresenter(): LoadContract.LoadPresenter = LoadContract.LoadPresenter(this)

    override fun onEvent(e: BusEvent?) {
        super.onEvent(e)
        // Bus event 1006 marks the splash done from outside; if the token has already replied this
        // leaves at once, otherwise the later reply in onDataLoaded completes the check.
        if (e?.code == 1006) {
            splashDone = true
            checkAndEnterMain()
        }
    }


    override fun initData(bundle: Bundle?) {


        // Hidden until the token request replies, with success or an error.
        load_skip?.visibility = View.GONE

        setupSplash()
    }


    fun setupSplash() {

        getPresenter()?.requestToken()

        // Read from SessionStore right after the requests are sent, so it holds whatever was
        // stored at that moment; it may be null, and both URLs are read null-safely.
        val config = SessionStore.getConfig()

        ImageLoader.loadImageWithPlaceholders(
            this, config?.url_welcome_img,
            iv_splash, R.drawable.shape_image_load_bg,
            R.mipmap.ic_guide_1
        )

        // A tap marks the splash done but only navigates when a welcome web URL is set; it then
        // opens WebActivity instead of MainActivity and finishes.
        iv_splash.setOnClickListener {
            splashDone = true

            if (!TextUtils.isEmpty(config?.url_welcome_web)) {
                startActivity(Intent(this, WebActivity::class.java).putExtra("isHome", true).putExtra("title", "")
                    .putExtra("url", config?.url_welcome_web))
                finish();
            }
        }

        timer = object : CountdownTimer(3000, 1000) {
            override fun onFinish() {
                super.onFinish()
                splashDone = true
                checkAndEnterMain()
            }

            override fun onTick(l: Long) {
                super.onTick(l)
                // Integer division of the remaining milliseconds: 2500 shows as 2s.
                load_skip?.text = (l / 1000).toString() + "s 跳过"
            }
        }

        load_skip?.setOnClickListener {
            splashDone = true
            checkAndEnterMain()
        }


    }




    // 页面存活、闪屏已结束且令牌请求已返回时才进入主页
    private fun checkAndEnterMain() {
        if (isComplete() && splashDone && tokenReplied) {
            timer?.cancel() // 停止计时器
            startActivity(Intent(this, MainActivity::class.java)) // 启动MainActivity
            finish() // 关闭LoadActivity
        }
    }


    // Called directly on success and through onDataError on failure, so both outcomes lead to the
    // same path.
    override fun onDataLoaded() {

        load_skip?.visibility = View.VISIBLE

        // The countdown starts once the token request has replied (success or error).
        timer?.start() // 开始计时器

        // 设置数据加载完成标志
        tokenReplied = true

        // 判断是否可以启动MainActivity
        checkAndEnterMain()


    }

    override fun onDataError(message: String?) {

        // 处理数据加载失败的情况
        onDataLoaded()
    }

    // Used here and by the presenter to drop replies that arrive after the activity has died.
    override fun isComplete(): Boolean {
        return LifecycleChecker.isActivityAlive(this)
    }

}
