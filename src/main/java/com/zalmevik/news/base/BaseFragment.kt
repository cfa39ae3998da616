/*
 * Shared base for fragments: onCreate may register with EventBus, onCreateView inflates the layout
 * once and keeps it, and onViewCreated recreates the presenter, installs the toolbar as the host
 * activity's support action bar and calls initData. onDestroyView unbinds and empties the view
 * cache, and onDestroy drops the EventBus registration. The status-bar and back helpers act on the
 * host activity's window and action bar, so their effect reaches everything else that activity
 * shows.
 */
package com.zalmevik.news.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.ButterKnife
import butterknife.Unbinder

import com.zalmevik.news.R
import com.zalmevik.news.util2.AppInfo
import com.zalmevik.news.util2.BusEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseFragment<out P : Any> : Fragment() {

    /**
     * Kept after onDestroyView, so a fragment returning from the back stack reuses this tree
     * instead of inflating again.
     */
    private var rootView : View? = null
    private var unbinder : Unbinder? = null
    private var presenter : P? = null
    private var actionBar: ActionBar? = null
    private var statusBarView: View? = null
    private var viewCache: HashMap<Int, View>? = null

    protected fun getPresenter() = presenter

    protected abstract fun getLayoutId() : Int

    open fun onVisibilityChanged(isVisibleToUser: Boolean){}

    /**
     * Forwards each visibility hint; this can happen before the view exists, and then
     * findCachedView returns null.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        onVisibilityChanged(isVisibleToUser)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (useEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(null == rootView) rootView = inflater.inflate(getLayoutId(), container, false)
        // Rebound on every view creation because onDestroyView unbinds, even when rootView is
        // reused.
        unbinder = ButterKnife.bind(this, rootView!!)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new presenter replaces the previous one each time a view is created.
        presenter = createPresenter()
        val toolbar = findCachedView(R.id.toolbar) as Toolbar?
        if (toolbar != null) {
            // A root view reused from the back stack keeps the spacer it got the first time.
            if (statusBarView == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                statusBarView = View(activity)
                val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppInfo.getStatusBarHeight(activity))
                setStatusBarColor()
                statusBarView!!.layoutParams = layoutParams
                val toolbarLayout = findCachedView(R.id.toolbar_layout) as LinearLayout?
                toolbarLayout?.addView(statusBarView, 0)
            }
            // The toolbar becomes the action bar only when the host is an AppCompatActivity;
            // otherwise actionBar stays null and the home button never appears.
            val activity = activity
            if (activity is AppCompatActivity) {
                activity.setSupportActionBar(toolbar)
                actionBar = activity.supportActionBar
                actionBar?.setDisplayShowTitleEnabled(false)
                actionBar?.setDisplayHomeAsUpEnabled(false)
            }
            // Needed so the host routes menu clicks, including the home button, to
            // onOptionsItemSelected here.
            setHasOptionsMenu(true)
        }
        initData(savedInstanceState)
    }

    fun setStatusBarColor(@ColorInt color : Int = Color.WHITE){
        statusBarView?.setBackgroundColor(color)
    }

    fun setCenterTitle(title : String?){
        actionBar?.setDisplayShowTitleEnabled(false)
        val centerTitle = findCachedView(R.id.center_title) as TextView?
        centerTitle?.text = title ?: ""
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId){
            // The home button calls goBack and consumes the click; every other item gets the
            // default handling.
            android.R.id.home -> {
                goBack()
                return true
            }else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Toggles only the light-status-bar bit (0x2000) on the host's decor view, replacing whatever
     * the activity or another fragment set: 0x500 becomes 0x2500 when light and 0x500 when dark.
     * Does nothing without a host window or below API 23.
     */
    fun updateStatusBarMode(isLight : Boolean) {
        if (Build.VERSION.SDK_INT >= 23) {
            val decorView = activity?.window?.decorView ?: return
            val flag = decorView.systemUiVisibility
            activity?.window?.decorView?.systemUiVisibility =
                if (isLight) {
                    flag or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }else{
                    flag and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
        }
    }

    protected abstract fun initData(savedInstanceState: Bundle?)

    protected abstract fun createPresenter() : P?

    open fun useEventBus(): Boolean = false

    open fun onEvent(event: BusEvent?){}
    open fun onStickyEvent(event: BusEvent?){}

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBusCome(event: BusEvent?){
        event?.let {
            onEvent(it)
        }
    }

    /**
     * Null events are dropped; this method also receives the latest sticky BusEvent at the moment
     * onCreate registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onStickyEventBusCome(event: BusEvent?){
        event?.let {
            onStickyEvent(it)
        }
    }

    /**
     * Does nothing while the fragment has no host activity.
     */
    fun goBack(){
        activity?.let {
            it.onBackPressed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // An exception from unbinding is printed and swallowed so clearViewCache still runs.
        try {
            unbinder?.unbind()
        }catch (e : Exception){
            e.printStackTrace()
        }
        // Emptied so lookups after the next onCreateView search the current view instead of
        // returning entries cached during this one.
        clearViewCache()
    }

    override fun onDestroy() {
        // Tied to onCreate rather than the view lifecycle, so events keep arriving while there is
        // no view; findCachedView returns null then.
        if (useEventBus() && EventBus.getDefault().isRegistered(this))EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    open fun findCachedView(id : Int) : View?{
        if(null == viewCache) viewCache = HashMap()
        var view = viewCache!![id]
        if(null == view){
            // With no view (before onCreateView or after onDestroyView) it returns null without
            // caching, so a later call searches again.
            val rootView = this.view ?: return null
            view = rootView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    open fun clearViewCache(){
        viewCache?.let {
            it.clear()
        }
    }
}
