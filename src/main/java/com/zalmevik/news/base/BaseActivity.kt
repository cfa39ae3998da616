/*
 * Gives each activity that extends it a shared setup: onCreate records it with ActivityStack, sets
 * the subclass layout, registers with EventRegistry and, if asked, EventBus, binds views, creates
 * the presenter, locks portrait, builds the toolbar with a status-bar spacer, makes the status bar
 * transparent and finally calls initData. onDestroy undoes these steps in the reverse order:
 * unbinding, EventBus, EventRegistry, then ActivityStack. The toolbar helpers depend on the
 * actionBar and statusBarView fields filled in during onCreate, so they do nothing before it runs.
 * Bus events reach subclasses through onEvent and onStickyEvent on the main thread.
 */
package com.zalmevik.news.base

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.annotation.LayoutRes
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.ButterKnife
import butterknife.Unbinder

import com.zalmevik.news.R
import com.zalmevik.news.util2.AppInfo
import com.zalmevik.news.util2.BusEvent
import com.umeng.analytics.MobclickAgent

import com.quadario.common.mvpBase.ActivityStack
import com.quadario.common.utils.EventRegistry

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseActivity<out P : Any> : AppCompatActivity() {

    private var unbinder: Unbinder? = null
    private var presenter: P? = null
    private var actionBar: ActionBar? = null
    private var statusBarView: View? = null
    /**
     * Created on first use; maps a view id to what findViewById returned for it and is filled only
     * by findCachedView.
     */
    private var viewCache: HashMap<Int, View>? = null
    private var state = -1

    protected fun getPresenter(): P? = presenter

    @LayoutRes
    protected abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.putActivity(this, javaClass)
        // A layout id of 0 skips setContentView; binding and the toolbar lookups come after this
        // because they search the content hierarchy.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId())
        }
        EventRegistry.getInstance().register(this)

        // The isRegistered check matters because EventBus throws when the same subscriber
        // registers twice.
        if (useEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        unbinder = ButterKnife.bind(this)

        if (presenter == null) {
            presenter = createPresenter()
        }
        //强制竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Toolbar setup runs only when the layout has a view with id toolbar; otherwise actionBar
        // and statusBarView stay null, and showBack and setStatusBarColor have no effect.
        val toolbar = findCachedView(R.id.toolbar) as Toolbar?
        if (toolbar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The window is laid out under the status bar (flags set below), so this spacer,
                // as tall as AppInfo.getStatusBarHeight reports, goes at index 0 of toolbar_layout
                // to push the toolbar down; its background shows through the transparent bar.
                statusBarView = View(this)
                val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppInfo.getStatusBarHeight(this))
                // Called only after statusBarView is assigned, because setStatusBarColor works
                // through that field and would otherwise do nothing.
                setStatusBarColor()
                statusBarView!!.layoutParams = layoutParams
                val toolbarLayout = findCachedView(R.id.toolbar_layout) as LinearLayout?
                toolbarLayout?.addView(statusBarView, 0)
            }
            // Title and home button start hidden; setCenterTitle and showBack turn on what a
            // screen needs.
            setSupportActionBar(toolbar)
            actionBar = supportActionBar
            actionBar?.setDisplayShowTitleEnabled(false)
            actionBar?.setDisplayHomeAsUpEnabled(false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = window.decorView
            // Replaces any earlier flags with LAYOUT_FULLSCREEN | LAYOUT_STABLE (0x400 | 0x100 =
            // 0x500) so content extends under the status bar; updateStatusBarMode then adds its
            // bit on top of this value.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        setTransparentStatusBar(this)
        updateStatusBarMode()
        // Runs last so subclasses already see bound views, the presenter and the configured
        // toolbar.
        initData(savedInstanceState)
    }

    open fun isLightStatusBar(): Boolean = true

    /**
     * Reads the current flags and toggles only SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (0x2000): from
     * 0x500 a light bar gives 0x2500, a dark one gives 0x500 again. Below API 23 it does nothing,
     * since that flag needs API 23.
     */
    open fun updateStatusBarMode() {
        if (Build.VERSION.SDK_INT >= 23) {
            val decorView = window?.decorView ?: return
            val flag = decorView.systemUiVisibility
            window?.decorView?.systemUiVisibility =
                if (isLightStatusBar()) {
                    flag or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }else{
                    flag and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
        }
    }

    protected abstract fun initData(savedInstanceState: Bundle?)

    protected abstract fun createPresenter(): P?

    open fun useEventBus(): Boolean = false

    open fun onEvent(event: BusEvent?){}
    open fun onStickyEvent(event: BusEvent?){}

    /**
     * API 21 and later can color the status bar directly; on 19 and 20 only the translucent-status
     * flag exists; below 19 nothing changes.
     */
    private fun setTransparentStatusBar(activity: AppCompatActivity) {
        if (Build.VERSION.SDK_INT >= 21) {
            activity.window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= 19) {
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    fun setStatusBarColor(@ColorInt color : Int = Color.WHITE){
        statusBarView?.setBackgroundColor(color)
    }

    fun setCenterTitle(title : String?){
        actionBar?.setDisplayShowTitleEnabled(false)
        val centerTitle = findCachedView(R.id.center_title) as TextView?
        centerTitle?.text = title ?: ""
    }

    /**
     * The view is hidden only when there is neither text nor icon: title "" with leftIcon null
     * gives GONE, while the defaults (no title, share icon) give an icon-only button. A given icon
     * is drawn left of the text; null leaves the current drawable as it is.
     */
    fun setRightText(title :String?, @DrawableRes leftIcon : Int? = R.drawable.icon_share, listener : View.OnClickListener? = null){
        val flag = !(TextUtils.isEmpty(title) && null == leftIcon)
        val rightText = findCachedView(R.id.right_text) as TextView?
        rightText?.visibility = if(flag) View.VISIBLE else View.GONE
        rightText?.text = if(TextUtils.isEmpty(title)) "" else title
        rightText?.setOnClickListener(listener)
        leftIcon?.let { (findCachedView(R.id.right_text) as TextView?)?.setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0) }
    }

    /**
     * Without a listener the navigation click falls back to onBackPressed; with one, that listener
     * replaces it.
     */
    fun showBack(@DrawableRes res : Int = R.drawable.home_back_black, listener : View.OnClickListener? = null){
        actionBar?.setHomeAsUpIndicator(res)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        if(null == listener) (findCachedView(R.id.toolbar) as Toolbar?)?.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(v:View?) {
                onBackPressed()
            }
        }) else (findCachedView(R.id.toolbar) as Toolbar?)?.setNavigationOnClickListener(listener)
    }

    /**
     * Delivered on the main thread; null events are dropped before reaching onEvent, whose default
     * does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBusCome(event: BusEvent?){
        event?.let {
            onEvent(it)
        }
    }

    /**
     * On registration EventBus also hands over the most recent sticky BusEvent, so a screen can
     * receive state posted before it was created.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onStickyEventBusCome(event: BusEvent?){
        event?.let {
            onStickyEvent(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // The runtime class's simple name is the page name, so each subclass is reported
        // separately; onPause ends the same page.
        MobclickAgent.onPageStart(javaClass.simpleName)
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(javaClass.simpleName)
        MobclickAgent.onPause(this)
    }

    /**
     * useEventBus is asked again here, so it has to give the same answer as in onCreate for the
     * EventBus registration to be removed.
     */
    override fun onDestroy() {
        unbinder?.unbind()
        unbinder = null
        if (useEventBus() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        EventRegistry.getInstance().unregister(this)
        ActivityStack.removeActivity(this)
        super.onDestroy()
    }

    /**
     * Looks an id up once and memoizes it; an id not found is stored as null, which the null check
     * treats as a miss, so it is searched again next time.
     */
    open fun findCachedView(id : Int) : View?{
        if(null == viewCache) viewCache = HashMap()
        var view = viewCache!![id]
        if(null == view){
            view =findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
