/*
 * The "mine" tab shows the signed-in user's name and avatar, a logout button, and four settings
 * rows drawn by a MultiTypeAdapter. initData wires up the list and the click handlers, then fills
 * in user info and cache size; bus events 1001, 1003 and 1005 re-run those refreshes later. The
 * about and version rows either use the stored config or ask the presenter to load it, and the
 * answer comes back through showConfig with code 0 or 1. A newer version code starts a storage
 * permission request. When it is granted, the download URL goes to UpdateAppService; after a
 * recorded denial, new requests are blocked for 48 hours.
 */
package com.zalmevik.news.UI.main.mine

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.ConfigBean
import com.zalmevik.news.UI.bean.SettingItem
import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.UI.dialog.CacheClearDialog
import com.zalmevik.news.UI.home.SettingItemBinder
import com.zalmevik.news.UI.login.LoginActivity
import com.zalmevik.news.UI.main.cache.HomeCache
import com.zalmevik.news.UI.resetPsw.ResetPasswordActivity
import com.zalmevik.news.UI.userEditor.UserEditorActivity
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.http.RetrofitClient
import com.zalmevik.news.service.UpdateAppService
import com.zalmevik.news.util.DialogHelper
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.AppInfo
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.CacheUtils
import com.zalmevik.news.util2.DownloadConfig
import com.zalmevik.news.util2.SessionStore
import com.zalmevik.news.weight.CacheManager
import com.quadario.common.ThreePkg.ImageLoader
import com.quadario.common.utils.EventRegistry
import com.quadario.common.utils.PreferenceHelper
import com.quadario.common.weight.CircleImageView
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

/**
 * 首页 个人信息
 */
class MineFragment : BaseFragment<AboutPage.AboutPresenter>(),AboutPage.AboutView {

    private val adapter= MultiTypeAdapter()
    /**
     * The adapter reads this same list, so rows only show after items are added here and the
     * adapter is notified.
     */
    private val items = Items()
    var cacheClearDialog: CacheClearDialog?=null
    /**
     * Row positions matter: index 2 is the clear-cache row and index 3 the version row.
     * updateCacheSize and initData write tips by index, and items holds these same objects in this
     * order, so moving a row breaks both.
     */
    private val settingItems = arrayListOf(
            SettingItem("关于我们", R.drawable.guanyuwomen, type = SettingItem.TYPE_ABOUT),
            SettingItem("重置密码",R.drawable.chongzhimima, type = SettingItem.TYPE_PASSWORD),
            SettingItem("清除缓存",R.drawable.qingchuhuancun,type = SettingItem.TYPE_CLEAR, tips = "0MB"),
            SettingItem("版本号",R.drawable.banbenhao ,type = SettingItem.TYPE_VERSION)
    )

    override fun createPresenter():AboutPage.AboutPresenter{
        return AboutPage.AboutPresenter(this)
    }

    override fun getLayoutId(): Int {
        // This switches the status bar mode each time the base class asks for the layout, not just
        // once.
        updateStatusBarMode(true)
        return R.layout.fragment_mine
    }

    /**
     * Order matters: the binder is registered before rows are added, and the version tip is filled
     * in before addAll, so the first bind already shows the version.
     */
    override fun initData(savedInstanceState: Bundle?) {
        this.adapter.register(SettingItem::class.java, SettingItemBinder(itemClickListener))
        this.adapter.setItems(this.items)
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recycler)
        recyclerView?.adapter = this.adapter
        if (context != null) {
            this.settingItems[3].tips = AppInfo.getVersionName(requireContext())
        }
        this.items.addAll(settingItems)
        this.adapter.notifyDataSetChanged()
        view?.findViewById<ConstraintLayout>(R.id.mine_header_layout)?.setOnClickListener {
            if (SessionStore.isLoggedIn()) {
                startActivity(Intent(activity,UserEditorActivity::class.java))
            } else {
                startActivity(Intent(activity,LoginActivity::class.java))
            }
        }
        // Logout clears the session and posts 1001, which onEvent turns into updateUserInfo if the
        // bus delivers it here. The button is also hidden directly.
        view?.findViewById<TextView>(R.id.mine_exit_login)?.setOnClickListener {
            ToastHelper.showToast("已退出登录")
            SessionStore.clearUserInfo()
            BusEvent.post(1001)
            view?.findViewById<TextView>(R.id.mine_exit_login)?.visibility = View.GONE
        }
        updateUserInfo()
        updateCacheSize()
    }

    /**
     * If getCacheSize returns null, "0MB" is shown. notifyItemChanged(2) relies on adapter
     * position 2 being the same object as settingItems[2].
     */
    private fun updateCacheSize() {
        if (this.settingItems.size > 2) {
            this.settingItems[2].tips = CacheManager.getInstance().getCacheSize(activity) ?: "0MB"
            this.adapter.notifyItemChanged(2)
        }
    }

    override fun useEventBus() = true

    /**
     * 1001 refreshes the header. 1003 forces a logout: it clears the session, refreshes, and opens
     * login. 1005 refreshes the cache-size row after a clear.
     */
    override fun onEvent(event: BusEvent?) {
        super.onEvent(event)
        when (event?.code) {
            1001 -> updateUserInfo()
            1003 -> {
                SessionStore.clearUserInfo()
                updateUserInfo()
                startActivity(Intent(activity,LoginActivity::class.java))
            }
            1005 -> updateCacheSize()
        }
    }

    /**
     * The display name falls back from nickname to mobile to user id, and finally to the
     * placeholder "昵称". Logout button visibility follows isLoggedIn, which is checked apart from
     * whether stored user info exists.
     */
    private fun updateUserInfo() {
         val userInfo: UserInfoBean? = SessionStore.getUserInfo()
        if (userInfo != null) {
            view?.findViewById<TextView>(R.id.user_name)?.text = when {
                !TextUtils.isEmpty(userInfo.name) -> userInfo.name // 如果昵称不为空，显示昵称
                !TextUtils.isEmpty(userInfo.lguser_mobile) -> userInfo.lguser_mobile // 否则显示手机号
                !TextUtils.isEmpty(userInfo.lguser_id) -> userInfo.lguser_id // 否则显示用户账号
                else -> "昵称"
            }
            ImageLoader.loadImageWithPlaceholders(activity,userInfo.lguser_avatar,view?.findViewById<CircleImageView>(R.id.user_avatar),R.drawable.me_head_default,R.drawable.me_head_default)
        } else {
            // With no user info and the fragment attached, the default avatar and an empty name
            // are shown.
            if (activity != null) {
                view?.findViewById<CircleImageView>(R.id.user_avatar)?.setImageResource(R.drawable.me_head_default)
                view?.findViewById<TextView>(R.id.user_name)?.text = ""
            }
        }
        view?.findViewById<TextView>(R.id.mine_exit_login)?.visibility = if(SessionStore.isLoggedIn()) View.VISIBLE else View.GONE
    }

    /**
     * The clear-cache click uses this to skip creating a dialog when the fragment is no longer
     * alive.
     */
    override fun isComplete(): Boolean{
        return LifecycleChecker.isFragmentAlive(this)
    }

    /**
     * Code 1 answers the version row's request. Any other code is treated as the about request and
     * opens the about URL if one is present. Nothing happens once the fragment is detached.
     */
    override fun showConfig(code: Int, data: ConfigBean?) {
        if (activity == null){
            return
        }
        if (code == 1){
            // A missing version code becomes 1, so an installed build with code 1 or higher shows
            // "already latest". For example, a server code of "12" against an installed 11 starts
            // the download.
            val versionCode = data?.android_verson_code?.toInt() ?: 1
            if (versionCode > AppInfo.getVersionCode(requireActivity())){
                // The APK URL is always the base URL plus a fixed path; no field of the config is
                // used for it.
                val url = RetrofitClient.baseUrl() + "download/app_release.apk"
                downloadUpdate(url)
                return
            }else{
                ToastHelper.showToast("当前版本已是最新")
            }
            return
        }

        if (!TextUtils.isEmpty(data?.url_about)) {
            startActivity(Intent(activity,WebActivity::class.java).putExtra("title", "关于我们").putExtra("url", data?.url_about))
        }
    }

    /**
     * "permiss001" stores the time of the last denial. The default of 0 makes the difference huge,
     * so a first request passes. A denial at time T followed by a retry at T+47h gives 47h, which
     * is below 48h, so the toast shows and nothing is asked.
     */
    private fun downloadUpdate(url: String) {
        // no new request within 48 hours of a recorded denial
        if (System.currentTimeMillis() - PreferenceHelper.getInstance(requireContext()).getLong("permiss001", 0) < 48 * 60 * 60 * 1000L) {
            ToastHelper.showToast("请勿频繁申请权限，48小时后在尝试")
            return
        }
        // On grant, the URL is passed to UpdateAppService under the key from DownloadConfig, and
        // the shared loading indicator is hidden.
        AndPermission.with(this).runtime().permission(this.storagePermissions).onGranted(object : Action<List<String>> {
            override fun onAction(strings: List<String>) {
                val intent = Intent(activity, UpdateAppService::class.java)
                intent.putExtra(DownloadConfig.getDownloadUrl(), url)
                intent.putExtra(DownloadConfig.getDownloadTitle(), "更新地热加")
                activity?.startService(intent)
                EventRegistry.getInstance().hideLoading()
            }
        }).onDenied(object : Action<List<String>> {
            override fun onAction(strings: List<String>) {
                // A permanent denial leads to the settings dialog. A normal denial records the
                // time, which starts the 48-hour block checked above.
                if (AndPermission.hasAlwaysDeniedPermission(this@MineFragment, strings)) {
                    showPermissionDialog(strings)
                } else {
                    PreferenceHelper.getInstance(requireContext()).putLong("permiss001", System.currentTimeMillis())
                }
            }
        }).start()
    }

    /**
     * "同意" opens the app's permission settings with requestCode. "不同意" records the denial time,
     * the same as a normal denial in downloadUpdate.
     */
    fun showPermissionDialog(permissions: List<String>) {
        AlertDialog.Builder(requireContext()).setIcon(R.mipmap.ic_launcher).setTitle("去申请权限申请").setMessage(getString(R.string.message_permission_always_failed, TextUtils.join("\n", Permission.transformText(requireContext(), permissions)))).setPositiveButton("同意", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                AndPermission.with(this@MineFragment).runtime().setting().start(requestCode)
                dialog?.cancel()
            }
        }).setNegativeButton("不同意", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                PreferenceHelper.getInstance(requireContext()).putLong("permiss001", System.currentTimeMillis())
                dialog?.cancel()
            }
        }).show()
    }

    private val requestCode = 0x21

    private val storagePermissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")

    /**
     * Row clicks are dispatched on SettingItem type, not on position.
     */
    private val itemClickListener = object : SettingItemBinder.OnSettingItemClickListener {
        override fun onSettingClick(settingItem: SettingItem) {
            when {
                settingItem.type == SettingItem.TYPE_ABOUT -> {
                    // A cached config opens the about page right away. Otherwise loadConfig(0) is
                    // called, and its result reaches the non-version branch of showConfig.
                    val config = SessionStore.getConfig()
                    if (config == null) {
                        getPresenter()?.loadConfig(0)
                    } else {
                        startActivity(Intent(activity,WebActivity::class.java)
                            .putExtra("title", "关于我们").putExtra("url", config.url_about))
                    }
                }

                // Resetting the password needs a session; without one, the login screen opens
                // instead.
                settingItem.type == SettingItem.TYPE_PASSWORD -> if (SessionStore.isLoggedIn()) {
                    startActivity(Intent(activity,ResetPasswordActivity::class.java))
                } else {
                    startActivity(Intent(activity,LoginActivity::class.java))
                }


                settingItem.type == SettingItem.TYPE_CLEAR -> {
                    if (!isComplete()){
                        return
                    }
                    // Any earlier dialog is dismissed before a new one replaces the field, so only
                    // one stays referenced. The isComplete check above is what the activity!!
                    // relies on.
                    cacheClearDialog?.let { DialogHelper.dismissDialogSafely(it) }
                    cacheClearDialog = CacheClearDialog(activity!!)
                    cacheClearDialog?.setConfirmListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // The confirm button clears four stores: CacheManager, the internal
                            // cache dir, the external cache dir, and HomeCache.
                            CacheManager.getInstance().clearCache(activity)
                            CacheUtils.clearDir(CacheUtils.getCacheDir(activity))
                            CacheUtils.clearDir(CacheUtils.getExternalCacheDir(activity))
                            HomeCache.getInstance(activity).clear()
                            // The size refresh is posted to this thread's looper, so it runs after
                            // the click callback has finished clearing.
                            Handler().post {
                                updateCacheSize()
                            }
                            ToastHelper.showToast("正在清除")
                            DialogHelper.dismissDialogSafely(cacheClearDialog)
                        }
                    })
                    cacheClearDialog?.show()
                }
                // The version row always asks the presenter afresh with code 1, even when a config
                // is cached.
                settingItem.type == SettingItem.TYPE_VERSION -> getPresenter()?.loadConfig(1)
            }
        }
    }

    /**
     * Presenter errors are only shown as a toast; nothing on screen is reset.
     */
    override fun showError(msg: String) {
        ToastHelper.showToast(msg)
    }
}
