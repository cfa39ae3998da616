/*
 * Reads facts about the app and device through PackageManager and resources: this package's
 * version name and code, the status bar height in pixels, and whether a given package is
 * installed. Lookup failures are caught and become a fallback value instead of an exception.
 */
package com.zalmevik.news.util2

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

object AppInfo {

    private val apiLevelNougat = 24

    private val apiLevelHoneycomb = 11


    /**
     * 获取版本名
     */
    fun getVersionName(context: Context): String =
        try {
            // A missing packageManager leaves packageInfo null, which yields an empty name.
            val packageInfo = context.packageManager?.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            if (packageInfo != null) packageInfo.versionName else ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }

    /**
     * 获取版本号
     * @return versionCode
     */
    fun getVersionCode(context: Context): Int =
        try {
            val packageManager = context.packageManager
            val packageInfo: PackageInfo?
            if(packageManager != null) {
                // API 28 and later pass the signing-certificate flag, older releases the
                // signatures flag; only versionCode is read from the result, and -1 stands for no
                // manager, no info or an unknown package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                } else {
                    packageInfo = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                }
                packageInfo?.versionCode?:-1
            }else{
                -1
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            -1
        }

    /**
     * 获取状态栏高度
     */
    fun getStatusBarHeight(context: Context?): Int {
        val resources = context?.resources
        val resourceId = if (null != resources) {
            // An id of 0 means the framework dimension was not found; that case and a null context
            // both return 0.
            resources.getIdentifier("status_bar_height", "dimen", "android")
        } else 0
        return if (resourceId > 0) {
            context?.resources?.getDimensionPixelSize(resourceId)?:0
        } else 0
    }

    /**
     * 检测该包名所对应的应用是否存在
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        try {
            // An unknown package throws NameNotFoundException, which is what yields false.
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            return packageInfo != null
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }


}
