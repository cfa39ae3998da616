/*
 * Hosts four login screens as fragments in one container and switches between them by index 0 to
 * 3, in the order they are added. A switch hides every visible fragment and then adds or shows the
 * target in one transaction, so only one is visible at a time. Bus event 1000 with an Int payload
 * picks the screen. Back, from the toolbar or the key, first returns to index 0 and only leaves
 * the activity from there.
 */
package com.zalmevik.news.UI.login

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.KeyEvent
import android.view.View
import com.zalmevik.news.R
import com.zalmevik.news.UI.login.forget.ForgetPasswordFragment
import com.zalmevik.news.UI.login.password.LoginPasswordFragment
import com.zalmevik.news.UI.login.register.RegisterFragment
import com.zalmevik.news.UI.login.smslogin.LoginFragment
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util2.BusEvent

class LoginActivity : BaseActivity<LoginContract.LoginPresenter>(), LoginContract.LoginView {
    /**
     * Shared by switchFragment and hideAllFragments; it must be begun before the hides are queued
     * into it.
     */
    private var transaction: FragmentTransaction? = null
    /**
     * Starts null, so the first switch always runs.
     */
    private var currentFragment: Fragment? = null
    private val fragments: ArrayList<Fragment> = ArrayList()
    private var currentIndex = 0

    companion object {}

    override fun getLayoutId():Int  = R.layout.activity_login

    override fun useEventBus(): Boolean = true

    override fun createPresenter(): LoginContract.LoginPresenter = LoginContract.LoginPresenter(this)

    override fun initData(bundle: Bundle?) {
        showBack(listener = View.OnClickListener {
            if(currentIndex!=0){
                showFragment(0)
            }else{
                onBackPressed()
            }
        })

        fragments.add(LoginPasswordFragment())
        fragments.add(LoginFragment())
        fragments.add(ForgetPasswordFragment())
        fragments.add(RegisterFragment())
        showFragment(0)

    }

    private fun showFragment(index: Int) {
        // Indices at or past the list size are ignored, for example 4 with four fragments.
        if (fragments.size<=index){
            return
        }

        this.currentIndex = index
        switchFragment(currentFragment,fragments[index],index)

    }

    private fun switchFragment(fromFragment: Fragment?, toFragment: Fragment,index:Int) {
        // Switching to the fragment already shown does nothing.
        if(fromFragment!=toFragment){
            transaction = supportFragmentManager.beginTransaction()
            hideAllFragments()
            currentFragment = toFragment
            if(!toFragment.isAdded){
                // Added once, tagged with its index; later switches only show it again, keeping
                // its state.
                transaction?.add(R.id.login_layout,toFragment,index.toString())
            }else{
                transaction?.show(toFragment)
            }
            // Commits at once, even after state is saved, so isAdded and isHidden are current for
            // the next switch.
            transaction?.commitNowAllowingStateLoss()
        }
    }

    private fun hideAllFragments() {
        fragments.forEach {
            if (it.isAdded&&!it.isHidden){
                transaction?.hide(it)
            }
        }
    }


    override fun onEvent(e: BusEvent?) {
        super.onEvent(e)
        e?.let {

            if (e.code == 1000) {
                // Payloads that are not an Int are ignored.
                e.payload.let {
                    if(it is Int ){
                        showFragment(it)
                    }
                }
            }
        }


    }

    override fun isComplete(): Boolean = LifecycleChecker.isActivityAlive(this)


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (currentIndex!=0){
                showFragment(0)
            }else{
                onBackPressed()
            }
            // Back is consumed in both cases; any other key returns false without reaching super.
            return true
        }
        return false
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are passed on only while the password fragment is the one shown.
        if(currentFragment is LoginPasswordFragment){
            (currentFragment as LoginPasswordFragment).onActivityResult(requestCode,resultCode,data)
        }
    }




}
