/*
 * Shows one news item from the intent in a WebView, with a title bar, a share button and a bridge
 * handler for image preview. initData reads the serialized page data, sets the title, wires the
 * WebView in initWebView and loads the item's url. Nothing loads when the extra is missing or of
 * another type. The page can call previewImage to open an image gallery. Some link schemes and
 * targets are handed to other apps instead of loading, and downloads go to an external browsable
 * activity. Sharing runs through a dialog that picks a platform and then the social share library,
 * whose results need onActivityResult forwarded.
 */
package com.zalmevik.news.UI.detail

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.DownloadListener
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.bean.PreviewImageBean
import com.zalmevik.news.UI.dialog.ShareDialog
import com.zalmevik.news.UI.preview.PhotoPreviewFragment
import com.zalmevik.news.UI.preview.PreviewActivity
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.DialogHelper
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.showToast
import com.zalmevik.news.util2.AppInfo
import com.zalmevik.news.util2.GsonUtils
import com.previewlibrary.GPreviewBuilder
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.quadario.common.utils.Logger
import kotlinx.android.synthetic.main.activity_web.*
import org.json.JSONObject
import wendu.webviewjavascriptbridge.WVJBWebView

class NewsWebActivity : BaseActivity<NewsWebContract.NewsWebPresenter>(), NewsWebContract.NewsWebPageView {

    /**
     * Set once from the page data, and empty when it has no url. It is also the fallback link in
     * shouldOverrideUrlLoading and the link shared by shareTo.
     */
    var url: String = ""
        private set
    private var pageData: HomeBean.PageData? = null

    override fun createPresenter(): NewsWebContract.NewsWebPresenter = createWebPresenter()

    protected fun createWebPresenter(): NewsWebContract.NewsWebPresenter = NewsWebContract.NewsWebPresenter(this)

    override fun getLayoutId(): Int {
        // Sets the window flag as a side effect of supplying the layout id.
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        return R.layout.activity_web
    }

    override fun initData(savedInstanceState: Bundle?) {
        showBack(listener = View.OnClickListener { onBackPressed() })

        setRightText(null, listener = View.OnClickListener {

            // Any earlier dialog is dismissed before a new one replaces it, so repeated taps leave
            // only one showing.
            shareDialog?.let { DialogHelper.dismissDialogSafely(it) }

            shareDialog = ShareDialog(this@NewsWebActivity)
            shareDialog?.shareListener = shareDialogListener
            shareDialog!!.show()
        })

        val serializableExtra = intent.getSerializableExtra("news_detail")
        if (serializableExtra is HomeBean.PageData) {
            // transitionUrl runs before url is read, so the loaded and shared url is whatever that
            // call leaves in the bean.
            serializableExtra.transitionUrl()
            pageData = serializableExtra
            url = serializableExtra.url ?: ""

            setCenterTitle(serializableExtra.title)

            initWebView()

            Logger.debug("webview load:$url")
            web_view?.loadUrl(url)

        }
    }

    var shareDialog: ShareDialog? = null
    /**
     * Maps dialog choices to share platforms. The literal 3 only shows a toast, and any other
     * value does nothing.
     */
    private val shareDialogListener = object : ShareDialog.ShareTypeListener {
        override
        fun selectPlatform(shareType: Int) {
            when (shareType) {
                ShareDialog.SHARE_WEIXIN -> shareTo(SHARE_MEDIA.WEIXIN)
                ShareDialog.SHARE_FRIEND_CIRCLE -> shareTo(SHARE_MEDIA.WEIXIN_CIRCLE)
                ShareDialog.SHARE_QQ -> shareTo(SHARE_MEDIA.QQ)
                3 -> "新浪分享".showToast()
            }
        }
    }

    /**
     * Shares the page url as a web link, with the item's title, its name as description and its
     * image as thumbnail. All of these come from pageData, which may be null.
     */
    private fun shareTo(plat: SHARE_MEDIA) {
        ShareAction(this)
                .setPlatform(plat)
                .withMedia(UMWeb(url,
                                 pageData?.title,
                                 pageData?.name,
                                 UMImage(this, pageData?.image)))
                .setCallback(umShareListener)
                .share()

    }

    /**
     * Only a successful share closes the dialog, while cancel and error leave it open for another
     * try.
     */
    private val umShareListener = object : UMShareListener {
        override fun onResult(platform: SHARE_MEDIA?) {
            "分享成功".showToast()
            shareDialog?.let { DialogHelper.dismissDialogSafely(it) }
        }

        override fun onCancel(platform: SHARE_MEDIA?) {
            "取消分享".showToast()
        }

        override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
            "分享失败".showToast()
            Log.i("微信", "${throwable?.message}")
        }

        override fun onStart(platform: SHARE_MEDIA?) {
            "开始分享".showToast(duration = 1)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // 注册一个方法，供web调用
        web_view?.registerHandler("previewImage", object: WVJBWebView.WVJBHandler<JSONObject, Any> {
            override
            fun handler(data: JSONObject?, callback: WVJBWebView.WVJBResponseCallback<Any>?) {
                val current = data!!.optString("current")
                val array = data.optJSONArray("urls")
                var datas: List<String>? = null
                val arrayStr = array?.toString()
                if (!TextUtils.isEmpty(arrayStr)) {
                    try {
                        @Suppress("UNCHECKED_CAST")
                        datas = GsonUtils.gson.fromJson(arrayStr, MutableList::class.java) as List<String>?
                    } catch (e: Exception) {
                        Log.e("GsonUtils", "${e.message}")
                    }

                }
                if (datas != null && datas.isNotEmpty()) {
                    val urls = ArrayList<PreviewImageBean>()
                    var index = 0
                    // index ends at the last position whose url equals current, and stays 0 when
                    // none matches. For example, urls [a, b, a] with current a opens at 2.
                    for (i in datas.indices) {
                        val url = datas[i]
                        if (url == current) {
                            index = i
                        }
                        val bean = PreviewImageBean()
                        // Each bean gets an empty Rect and an empty video url, so only the image
                        // url carries data.
                        bean.setBounds(Rect())
                        bean.setUrl(url)
                        bean.setVideoUrl("")
                        urls.add(bean)


                    }
                    // Opens the gallery fullscreen at the tapped image, with dot indicators and
                    // zero duration. The bridge callback parameter is not used.
                    GPreviewBuilder.from(this@NewsWebActivity)
                            .to(PreviewActivity().javaClass)
                            .setUserFragment(PhotoPreviewFragment().javaClass)
                            .setData(urls)
                            .setCurrentIndex(index)
                            .setSingleFling(true)
                            .setFullscreen(true)
                            .setDuration(0)
                            .setType(GPreviewBuilder.IndicatorType.Dot)
                            .start()
                }
            }
        })

        web_view?.setDownloadListener(object : DownloadListener {
            override
            fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?,
                                mimetype: String?, contentLength: Long) {

                // Downloads are not handled in-app; the url is handed to whatever browsable
                // activity resolves it, and dropped when none does.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.data = Uri.parse(url)
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }

            }
        })

        web_view?.webChromeClient = object : WebChromeClient() {
            override
            fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                val titleRes: String
                // Titles longer than six characters are cut to their first six plus "...", so a
                // ten-character title shows six characters and the dots.
                if (title.length > 6) {
                    titleRes = title.substring(0, 6) + "..."
                } else {
                    titleRes = title
                }
                setCenterTitle(titleRes)
            }
        }


        web_view?.webViewClient = object : WebViewClient() {

            override
            fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                // Once the activity is no longer alive, the WebView loads every url itself.
                if (! LifecycleChecker.isActivityAlive(this@NewsWebActivity)) {
                    return false
                } else {
                    // A null url falls back to the page's own url for the checks below.
                    val targetUrl = url ?: this@NewsWebActivity.url

                    // Checks run in order and the first match wins. Returning true keeps the
                    // WebView from loading the url.
                    return if (targetUrl.contains("taobao://")) {
                        openWithPackage(view, targetUrl, "com.taobao.taobao")
                    } else if (targetUrl.contains("platformapi/startApp") ||
                            this@NewsWebActivity.url.contains("platformapi/startapp") ||
                            Build.VERSION.SDK_INT > Build.VERSION_CODES.M &&
                            (this@NewsWebActivity.url.contains("platformapi") &&
                            targetUrl.contains("startApp") || targetUrl.contains("startapp"))) {
                        // This branch also matches when only the page's own url holds the
                        // lowercase marker. Because && binds tighter than ||, a lowercase startapp
                        // in the target matches on its own only above version M.
                        openWithPackage(view, targetUrl, "com.eg.android.AlipayGphone")
                    } else if (targetUrl.startsWith("weixin://") || targetUrl.endsWith(".apk") ||
                            targetUrl.endsWith(".APK")) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(targetUrl)
                        if (view != null && intent.resolveActivity(view.context.packageManager) != null) {
                            view.context.startActivity(intent)
                        }
                        // The activity closes after these links even when no app resolved the
                        // intent.
                        this@NewsWebActivity.finish()
                        true
                    } else if (targetUrl.startsWith("zalmevik://")) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(targetUrl)
                        if (view != null && intent.resolveActivity(view.context.packageManager) != null) {
                            view.context.startActivity(intent)
                        }
                        // Links in the app's own scheme go to whichever activity resolves them,
                        // and unlike the branch above, the page stays open.
                        true
                    } else {
                        false
                    }
                }
            }

            override
            fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The WebView is revealed and the loading overlay hidden after every finished
                // load.
                web_view?.visibility = View.VISIBLE
                loading_layout?.visibility = View.GONE
            }

            override
            fun onReceivedSslError(view: WebView, sslErrorHandler: SslErrorHandler,
                                   sslError: SslError) {
                // Any certificate error cancels that load.
                sslErrorHandler.cancel()
                super.onReceivedSslError(view, sslErrorHandler, sslError)
            }


        }

    }

    /**
     * Returns true only when the activity is alive, the package is installed and starting the view
     * intent succeeds. The WebView then steps back in its history. In any other case it returns
     * false and the WebView loads the url itself.
     */
    private fun openWithPackage(webView: WebView?, targetUrl: String, packageName: String): Boolean {
        if (LifecycleChecker.isActivityAlive(this)) {
            if (AppInfo.isAppInstalled(this, packageName)) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(targetUrl)
                try {
                    this.startActivity(intent)
                    webView?.goBack()
                    return true
                } catch (ignored: Exception) {
                }

            }
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the share library receives the results of the apps it launched.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        // The page is reloaded every time the activity pauses, for example when a share target or
        // external app comes to the front.
        web_view?.reload()
        super.onPause()
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (web_view == null || !web_view.canGoBack()) {
            super.onBackPressed()
        } else {
            web_view?.goBack()
        }
    }

    /**
     * Reports liveness through LifecycleChecker for the Completable contract.
     */
    override fun isComplete(): Boolean = LifecycleChecker.isActivityAlive(this)
}
