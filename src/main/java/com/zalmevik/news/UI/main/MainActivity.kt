/*
 * Hosts the main screen as a bottom tab bar over four fragments that share one content container.
 * initData first shows a privacy dialog when SessionStore.isFirstLaunch() returns false. It then
 * picks one of two fragment and title sets from the stored config's txt_welcome_ver, builds the
 * tab view and shows the first tab. Tab clicks set selectedIndex and go through
 * showSelectedFragment and switchFragment, which hide every visible fragment and add or show the
 * chosen one in a single transaction. The back key needs two presses within two seconds to leave.
 */
package com.zalmevik.news.UI.main

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.KeyEvent
import com.zalmevik.news.R
import com.zalmevik.news.UI.main.cache.HomeFragment
import com.zalmevik.news.UI.main.hot.HotFragment
import com.zalmevik.news.UI.main.kn.HotNumberFragment
import com.zalmevik.news.UI.main.mine.MineFragment
import com.zalmevik.news.UI.main.web.Tab2WebFragment
import com.zalmevik.news.UI.main.web.TabWebFragment
import com.zalmevik.news.UI.web.WebActivity
import com.zalmevik.news.helper.IntentHelper
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.SessionStore
import com.zalmevik.news.weight.PrivacyDialog
import com.zalmevik.news.weight.TabLayoutView
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity<MainContract.MainPresenter>(), MainContract.MainView {

    // Filled in initData in the same order as the tab items, so a tab index is also an index here;
    // it must be filled before the first showSelectedFragment call.
    private val fragmentList = ArrayList<Fragment>()
    // The fragment on screen now; it is null until the first switch, so the first call to
    // switchFragment always goes ahead.
    private var currentFragment: Fragment? = null
    // Shared by both title sets; position i gives the icon for tab i.
    private val tabIcons = intArrayOf(
        R.drawable.selector_home_tab, R.drawable.selector_hot_tab,
        R.drawable.selector_zalmevik_tab, R.drawable.selector_mine_tab
    )
    private val tabTitles = arrayOf("首页", "热点", "地热号", "我的")
    // Used in place of tabTitles when welcomeVer is below 50.
    private val tabTitlesAlt = arrayOf("首页", "会员", "云展", "我的")

    private var selectedIndex = 0

    override fun createPresenter(): MainContract.MainPresenter {
        return MainContract.MainPresenter(this)
    }

    override fun getLayoutId() = R.layout.activity_main

    // Set anew at the start of each switch; hideAllFragments adds its hide steps to this same
    // transaction before it is committed.
    private var transaction: FragmentTransaction? = null

    override fun initData(savedInstanceState: Bundle?) {
        // 首次进入检查隐私政策
        if (!SessionStore.isFirstLaunch()) {
            val privacyDialog = PrivacyDialog(this)

            // Cancelling acts as a back press and leaves the SessionStore flag unset, so the check
            // in initData still passes on the next start.
            privacyDialog.setCancelCallback(object : PrivacyDialog.CancelCallback {
                override fun onCancel(dialog: PrivacyDialog) {
                    onBackPressed()
                }
            })

            privacyDialog.setConfirmCallback(object : PrivacyDialog.ConfirmCallback {
                override fun onConfirm(dialog: PrivacyDialog) {
                    // Setting the flag makes the check above false on later starts, so the dialog
                    // is not shown again.
                    SessionStore.setFirstLaunch(true)
                    IntentHelper.startApp(this@MainActivity)
                    dialog.dismiss()
                }
            })

            privacyDialog.setPolicyClickCallback(object : PrivacyDialog.PolicyClickCallback {
                override fun onPolicyClick() {
                    // With no stored config there is no policy URL, and the click does nothing.
                    val bean = SessionStore.getConfig()
                    if (bean != null) {
                        startActivity(
                            Intent(this@MainActivity, WebActivity::class.java)
                                .putExtra("title", "隐私条款")
                                .putExtra("url", bean.url_privacy)
                        )
                    }
                }
            })

            privacyDialog.show()
        }

        // Cleared first so that a repeated initData call does not append a second set of four
        // fragments.
        fragmentList.clear()
        // Without a stored config or a numeric txt_welcome_ver, the native tab set is used.
        val welcomeVer = SessionStore.getConfig()?.txt_welcome_ver?.toIntOrNull() ?: 50
            // Example: a txt_welcome_ver of "49" gives the alternate titles with the two web tabs;
            // "50", "120" or a missing config gives the hot and number tabs.
            if (welcomeVer < 50) {
                fragmentList += HomeFragment()
                fragmentList += Tab2WebFragment()
                fragmentList += TabWebFragment()
                fragmentList += MineFragment()
                tabview.setItems(
                    tabTitlesAlt,
                    tabIcons,
                    0
                )
            } else {
                fragmentList += HomeFragment()
                fragmentList += HotFragment()
                fragmentList += HotNumberFragment()
                fragmentList += MineFragment()
                tabview.setItems(
                    tabTitles,
                    tabIcons,
                    0
                )
            }
            tabview.setItemSize(25, 25)
            tabview.setTextStyle(
                12,
                R.color.tab_text_color, R.color.tab_text_select_color
            )
            tabview.build()
            tabview.setOnItemClickListener(object : TabLayoutView.OnItemClickListener {
                override fun onItemClick(index: Int) {
                    // The index from the tab view goes straight into fragmentList, so tab order
                    // and list order must match.
                    selectedIndex = index
                    showSelectedFragment()
                }
            })

        // Shows the fragment at selectedIndex, 0 on first creation, so a tab is visible before any
        // click.
        showSelectedFragment()
    }

    private var lastBackPressTime = 0L

    override fun isComplete(): Boolean {
        return !isFinishing
    }

    /**
     * 处理返回键
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //是否退出应用
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                // A press at 0 ms sets this; a second press at 1500 ms reaches onBackPressed,
                // while one at 2500 ms only shows the toast again and starts a new two-second
                // window.
                lastBackPressTime = System.currentTimeMillis()
                ToastHelper.showToast("再按一次退出")
            } else {
                onBackPressed()
            }
            // The back key is always consumed here; other keys return false.
            return true
        }
        return false
    }

    private fun showSelectedFragment() {
        switchFragment(currentFragment, fragmentList[selectedIndex], selectedIndex)
    }

    private fun switchFragment(fromFragment: Fragment?, toFragment: Fragment, index: Int) {
        // Choosing the tab already on screen does nothing: no transaction is made and no event is
        // posted.
        if (fromFragment != toFragment) {
            transaction = supportFragmentManager.beginTransaction()
            hideAllFragments()
            currentFragment = toFragment
            if (!toFragment.isAdded) {// 先判断是否被add过
                transaction?.add(
                    R.id.fl_content, toFragment, tabTitles[index]
                )
            } else {
                transaction?.show(toFragment)
            }
            // Commits at once rather than queueing, so isAdded and isHidden are current for the
            // next switch; allowing state loss keeps a switch after the state is saved from
            // throwing.
            transaction?.commitNowAllowingStateLoss()

            // 切换到我的页面时发送事件
            if (toFragment is MineFragment) {
                BusEvent.post(1005)
            }
        }
    }

    /**
     * 隐藏所有Fragment
     */
    private fun hideAllFragments() {
        // Only fragments that are added and not yet hidden get a hide step, so fragments never
        // added stay out of the transaction.
        for (pos in fragmentList.indices) {
            if (fragmentList[pos].isAdded && !fragmentList[pos].isHidden) {
                transaction?.hide(fragmentList[pos])
            }
        }
    }
    
}
