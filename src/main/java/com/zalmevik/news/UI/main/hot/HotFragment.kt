/*
 * Shows the hot section as a two-page pager driven by custom tab views, each page a
 * HotListFragment built for index 0 or 1. The second page requires a login: both the tab click and
 * a swipe check SessionStore. A swipe by a user who is not logged in is sent back to page 0 and
 * the login screen is opened. updateTabState is the one place that keeps the pager position and
 * the selected state of the tabs in step.
 */
package com.zalmevik.news.UI.main.hot

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager

import com.zalmevik.news.R
import com.zalmevik.news.UI.login.LoginActivity
import com.zalmevik.news.UI.main.hotlist.HotListFragment
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util2.SessionStore
import kotlinx.android.synthetic.main.fragment_hot.*

class HotFragment : BaseFragment<HotContract.HotPresenter>(), HotContract.HotView {

    // getCount reads this array, so it must stay the same length as fragments.
    private val tabTitles = arrayOf("资讯", "关注")
    private val fragments = ArrayList<Fragment>()

    override fun createPresenter(): HotContract.HotPresenter? {
        return newPresenter()
    }

    override fun getLayoutId(): Int {
        updateStatusBarMode(true)
        return R.layout.fragment_hot
    }

    protected fun newPresenter(): HotContract.HotPresenter {
        return HotContract.HotPresenter(this)
    }

    override fun initData(bundle: Bundle?) {
        tab1.text = tabTitles[0]

        tab2.text = tabTitles[1]

        updateTabState(0)

        fragments.add(HotListFragment.newInstance(0))
        fragments.add(HotListFragment.newInstance(1))
        bindTabClicks()
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        val vpAdapter = TabPagerAdapter(tabTitles, fragments, childFragmentManager)
        pager?.adapter = vpAdapter
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Page 0 is always allowed; any other page needs a logged-in session.
                if (SessionStore.isLoggedIn() || position == 0) {
                    updateTabState(position)
                } else if (position > 0) {
                    // Moving back to 0 fires onPageSelected(0), which then updates the tab state
                    // through the first branch.
                    pager?.currentItem = 0
                    startActivity(Intent(activity, LoginActivity::class.java))
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }


    private fun bindTabClicks() {
        tab1.setOnClickListener { updateTabState(0) }
        // Without a session the pager stays where it is and only the login screen opens.
        tab2.setOnClickListener {
            if (SessionStore.isLoggedIn()) {
                updateTabState(1)
            } else {
                startActivity(Intent(activity, LoginActivity::class.java))
            }
        }
    }

    private fun updateTabState(index: Int) {
        // The check skips reassigning the page when the pager is already there, as it is when this
        // runs from onPageSelected.
        if (pager?.currentItem != index) {
            pager?.currentItem = index
        }
        tab1.isSelected = index == 0
        tab2.isSelected = index == 1
    }

    override fun isComplete(): Boolean {
        return LifecycleChecker.isFragmentAlive(this)
    }

    class TabPagerAdapter(private val tabs: Array<String>, private val listFragment: ArrayList<Fragment>, fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {
            // Returns the prebuilt instances in order rather than creating new ones.
            return listFragment[position]
        }

        override fun getCount(): Int {
            return tabs.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabs[position]
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
