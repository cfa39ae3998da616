/*
 * Answers whether an Activity or a Fragment can still be used for UI work, and null input counts
 * as not alive. From API 17 isDestroyed is checked as well, since older versions lack it.
 */
package com.zalmevik.news.util

import android.app.Activity
import android.os.Build
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity

object LifecycleChecker{

    fun isActivityAlive(activity:Activity?):Boolean{
        if (activity == null) {
            return false
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            !(activity.isFinishing || activity.isDestroyed)
        } else {
            !activity.isFinishing
        }
    }

    /**
     * Fragment是否存活
     */
     fun isFragmentAlive(fragment:Fragment?):Boolean{
        if (fragment == null) {
            return false
        }

        if (fragment.activity == null) {
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (fragment.activity!!.isFinishing || fragment.activity!!.isDestroyed || !fragment.isAdded) {
                return false
            }
        } else {
            // Before API 17 a fragment counts as dead only when its activity is finishing and the
            // fragment is also detached; either condition alone still returns true.
            if (fragment.activity!!.isFinishing && !fragment.isAdded) {
                return false
            }
        }

        return true
    }

}

fun isFragmentAlive(fragment: Fragment?) = LifecycleChecker.isFragmentAlive(fragment)
