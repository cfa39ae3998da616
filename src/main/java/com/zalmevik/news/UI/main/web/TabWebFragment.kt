/*
 * Hosts a WebView tab that loads url_tabweb from the session config and routes some links to
 * external apps. initData switches the layout to the WebView, installs the clients through
 * setupWebView, then starts the load. shouldOverrideUrlLoading checks each navigation against the
 * new URL and the fixed currentUrl, then launches an app via tryLaunchApp or a VIEW intent, or
 * leaves the load to the WebView. The WebMvp presenter is created through buildPresenter, and
 * isComplete defers to LifecycleChecker.
 */
package com.zalmevik.news.UI.main.web

import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.ConfigBean
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util2.AppInfo
import com.zalmevik.news.util2.SessionStore

import kotlinx.android.synthetic.main.activity_web.*

class TabWebFragment : BaseFragment<WebMvp.WebMvpPresenter>(), WebMvp.WebMvpView {
    // Read once on first use; later changes to SessionStore.getConfig() are not seen by this instance.
    private val configLazy: ConfigBean? by lazy { SessionStore.getConfig() }
    // Set only in initData, to url_tabweb or to empty when the config or field is null. It keeps
    // the start URL while the user navigates.
    var currentUrl = ""
        private set

    override fun createPresenter() = buildPresenter()

    protected fun buildPresenter(): WebMvp.WebMvpPresenter =
        WebMvp.WebMvpPresenter(this)

    override fun getLayoutId() = R.layout.activity_web

    // Clients are installed before loadUrl so the first page already gets title, finish and SSL
    // handling.
    override fun initData(savedInstanceState: Bundle?) {
        web_view.visibility = View.VISIBLE
        pdfView.visibility = View.GONE
        setupWebView()

        val config = getConfig()
        currentUrl = config?.url_tabweb ?: ""

        web_view?.loadUrl(currentUrl)
    }

    private fun setupWebView() {
        web_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        web_view?.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                var finalTitle = title
                // Cuts titles over six characters to six plus "...", so "abcdefgh" shows as
                // "abcdef...".
                if (title.length > 6) {
                    finalTitle = title.substring(0, 6) + "..."
                }
                setCenterTitle(finalTitle)
            }
        }
        web_view?.webViewClient =
            object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    loading_layout?.visibility =
                        View.GONE
                    web_view?.visibility = View.VISIBLE
                }
                override fun onReceivedSslError(
                    view: WebView,
                    handler: SslErrorHandler,
                    error: SslError,
                ) {
                    // Certificate errors are never bypassed.
                    handler.cancel()
                }

                // true means the URL is handled here and not loaded, and false means the WebView
                // loads it. A null url is replaced by currentUrl, and a fragment that is no longer
                // alive gets false at once.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (!LifecycleChecker.isFragmentAlive(this@TabWebFragment)) return false
                    var finalUrl: String = url ?: currentUrl
                    // A failed launch, such as an uninstalled package, falls through to return
                    // false. The following branch compares case-sensitive substrings of the new
                    // URL and currentUrl. Its split and lowercase forms count only when the API
                    // level is above M, so 24 or later.
                    if (finalUrl.contains("taobao://")) {
                        if (tryLaunchApp(view, finalUrl, "com.taobao.taobao")) {
                            return true
                        }
                    } else if ((finalUrl.contains("platformapi/startApp") ||
                            currentUrl.contains("platformapi/startapp") ||
                            (Build.VERSION.SDK_INT > Build.VERSION_CODES.M &&
                                ((currentUrl.contains("platformapi") && finalUrl.contains("startApp")) ||
                                    finalUrl.contains("startapp"))
                                ))
                    ) {
                        // Links that ask to open the Alipay app
                        if (tryLaunchApp(view, finalUrl, "com.eg.android.AlipayGphone")) {
                            return true
                        }
                    } else if (finalUrl.startsWith("weixin://") || finalUrl.endsWith(".apk") || finalUrl.endsWith(
                            ".APK"
                        )
                    ) {
                        val intent = Intent()
                        intent.setAction("android.intent.action.VIEW")
                        intent.setData(Uri.parse(finalUrl))
                        // The resolveActivity check keeps startActivity from throwing when no
                        // installed app handles the URL. Either way the WebView skips it.
                        if (view != null && intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                            view.getContext().startActivity(intent)
                        }
                        // Whether or not an app took the intent, the WebView never loads this URL.
                        return true
                    } else if (finalUrl.startsWith("zalmevik://")) {
                        val intent = Intent()
                        intent.setAction("android.intent.action.VIEW")
                        intent.setData(Uri.parse(finalUrl))
                        if (view != null && intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                            view.getContext().startActivity(intent)
                        }
                        return true
                    }
                    // URLs matched by no branch, and failed app launches, load in the WebView.
                    return false
                }
            }
    }

    // Succeeds only if the fragment is alive, the package is installed and startActivity does not
    // throw. After that, goBack moves the WebView off the page that triggered the launch. Any
    // exception returns false and leaves the URL to the WebView.
    private fun tryLaunchApp(view: WebView?, url: String, packageName: String): Boolean {
        if (!LifecycleChecker.isFragmentAlive(this)) return false
        if (!AppInfo.isAppInstalled(requireActivity(), packageName)) return false
        val intent = Intent()
        intent.setAction("android.intent.action.VIEW")
        intent.setData(Uri.parse(url))
        return try {
            startActivity(intent)
            view?.goBack()
            true
        } catch (e: Exception) {
            false
        }
    }

    // Completion is reported as the fragment still being alive per LifecycleChecker.
    override fun isComplete() = LifecycleChecker.isFragmentAlive(this)

    private fun getConfig(): ConfigBean? = configLazy
}
