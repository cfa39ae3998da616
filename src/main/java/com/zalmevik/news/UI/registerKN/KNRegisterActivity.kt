/*
 * Hosts a four-step registration flow where each step is a fragment in one container, and only one
 * fragment is visible at a time. initData fills the fragments list in step order and opens step 0.
 * Later steps are chosen by bus events with code 1002, whose payload is the step index, while code
 * 1007 hands over the entered email. switchFragment keeps step, the step indicator views and the
 * visible fragment in line. Back navigation walks the steps down before leaving the activity, and
 * the current fragment receives forwarded activity results.
 */
package com.zalmevik.news.UI.registerKN

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.UI.registerKN.RegisterContract.RegisterPresenter
import com.zalmevik.news.UI.registerKN.RegisterContract.RegisterView
import com.zalmevik.news.UI.registerKN.form.AccountTypeFragment
import com.zalmevik.news.UI.registerKN.form.EmailFragment
import com.zalmevik.news.UI.registerKN.form.PersonalInfoFragment
import com.zalmevik.news.UI.registerKN.form.RegisterFragment
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util2.BusEvent

class KNRegisterActivity: BaseActivity<RegisterPresenter>(), RegisterView {

    companion object {}

    override fun createPresenter(): RegisterPresenter = RegisterPresenter(this)

    override fun getLayoutId() = R.layout.activity_kn_register

    override fun useEventBus() = true

    private var currentFragment: Fragment? = null
    private var transaction: FragmentTransaction? = null

    /**
     * The fragments must be added before switchFragment(0), because switchFragment ignores any
     * index at or past the list size. List positions 0 to 3 are the step numbers used everywhere
     * else.
     */
    override fun initData(bundle: Bundle?) {
        showBack {
            handleBack()
        }

        setCenterTitle("注册地热号")

        fragments.add(EmailFragment())
        fragments.add(AccountTypeFragment())
        fragments.add(PersonalInfoFragment())
        fragments.add(RegisterFragment())
        switchFragment(0)
    }

    /**
     * Index of the shown step, 0 to 3; handleBack and updateStepIndicator both read it.
     */
    private var step: Int = 0
    private val fragments = ArrayList<Fragment>()

    override fun isComplete() = LifecycleChecker.isActivityAlive(this)

    /**
     * Last non-empty email received through event 1007. It stays empty until then and is pushed
     * into the personal-info or register fragment whenever either becomes current.
     */
    private var email = ""

    override fun onEvent(event: BusEvent?) {
        super.onEvent(event)
        // Code 1002 payloads outside 0 to 3, or not an Int, match no branch and change nothing.
        // EmailFragment posts 1007 before 1002, so when events arrive in that order the email is
        // stored before the switch hands it on.
        when (event?.code) {
            1002 -> {
                when (event.payload) {
                    0 -> {
                        step = event.payload as Int
                        switchFragment(step)
                        if (currentFragment is PersonalInfoFragment) {
                            (currentFragment as PersonalInfoFragment).setEmail(email)
                        } else if (currentFragment is RegisterFragment) {
                            (currentFragment as RegisterFragment).setEmail(email)
                        }
                    }
                    1 -> {
                        step = event.payload as Int
                        switchFragment(step)
                        if (currentFragment is PersonalInfoFragment) {
                            (currentFragment as PersonalInfoFragment).setEmail(email)
                        } else if (currentFragment is RegisterFragment) {
                            (currentFragment as RegisterFragment).setEmail(email)
                        }
                    }
                    2 -> {
                        step = event.payload as Int
                        switchFragment(step)
                        if (currentFragment is PersonalInfoFragment) {
                            (currentFragment as PersonalInfoFragment).setEmail(email)
                        } else if (currentFragment is RegisterFragment) {
                            (currentFragment as RegisterFragment).setEmail(email)
                        }
                    }
                    3 -> {
                        step = event.payload as Int
                        switchFragment(step)
                        if (currentFragment is PersonalInfoFragment) {
                            (currentFragment as PersonalInfoFragment).setEmail(email)
                        } else if (currentFragment is RegisterFragment) {
                            (currentFragment as RegisterFragment).setEmail(email)
                        }
                    }
                }
            }
            1007 -> {
                val payload = event.payload
                if (payload is String && !TextUtils.isEmpty(payload)) {
                    email = payload
                }
            }
        }
    }

    /**
     * With four fragments, index 4 returns here and leaves step and the indicator unchanged.
     */
    private fun switchFragment(index: Int) {
        if (fragments.size <= index) {
            return
        }

        step = index
        updateStepIndicator(step)
        commitFragment(currentFragment, fragments[index], index)
    }

    /**
     * Re-selecting the fragment already shown does nothing. Otherwise one transaction hides the
     * visible fragments, then either adds the target on first use, tagged with its index, or shows
     * it again. It commits at once, so currentFragment and the screen agree when this returns.
     */
    private fun commitFragment(current: Fragment?, target: Fragment, index: Int) {

        if (current != target) {
            transaction = this.supportFragmentManager.beginTransaction()
            // Must run after beginTransaction, because hideAllFragments queues its hides on the
            // shared transaction field.
            hideAllFragments()
            currentFragment = target

            if (!target.isAdded) {
                transaction?.add(
                        findViewById<FrameLayout>(R.id.kn_register_content)?.id ?: 0,
                        target, index.toString()
                )
            } else {
                transaction?.show(target)
            }
            transaction?.commitNowAllowingStateLoss()
        }
    }

    private fun hideAllFragments() {
        if (fragments.size > 0) {
            for (item in fragments) {
                if (item.isAdded && !item.isHidden) {
                    transaction?.hide(item)
                }
            }
        }
    }

    /**
     * Step 0 clears every marker. Step 1 selects the first line and second image and bolds the
     * second label. Steps 2 and 3 also select the second line and third image and bold the third
     * label.
     */
    private fun updateStepIndicator(step: Int) {
        findViewById<View>(R.id.kn_register_step_line1)?.isSelected = (step == 1 || step == 2 || step == 3)
        findViewById<ImageView>(R.id.kn_register_step_img2)?.isSelected = (step == 1 || step == 2 || step == 3)

        findViewById<TextView>(R.id.kn_register_step_text2)?.typeface =
                when (step) {
                    1, 2, 3 -> Typeface.DEFAULT_BOLD
                    else -> Typeface.DEFAULT
                }

        findViewById<View>(R.id.kn_register_step_line2)?.isSelected = (step == 2 || step == 3)

        findViewById<ImageView>(R.id.kn_register_step_img3)?.isSelected = (step == 2 || step == 3)

        findViewById<TextView>(R.id.kn_register_step_text3)?.typeface =
                when (step) {
                    2, 3 -> Typeface.DEFAULT_BOLD
                    else -> Typeface.DEFAULT
                }
    }

    /**
     * Steps 2 and 3 both go back to step 1, step 1 goes to step 0, and step 0 leaves the activity
     * through onBackPressed.
     */
    private fun handleBack() {
        when (step) {
            1 -> {
                switchFragment(0)
            }
            2, 3 -> {
                switchFragment(1)
            }
            else -> {
                onBackPressed()
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands results to the visible step only, so a step that started another activity must
        // still be current when the result comes back.
        currentFragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The back key always goes through handleBack and is reported as handled; other keys return
     * false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack()
            return true
        }
        return false
    }
}
