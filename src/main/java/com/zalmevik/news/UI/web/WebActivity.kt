/*
 * Shows the URL passed in the launching intent, either as a PDF in a PDFView or as a page in a
 * WVJBWebView. initData picks the path from how the URL ends. For a PDF, a background thread
 * downloads the file into the cache and then hands it to the PDFView on the UI thread; this
 * activity is the PDF listener that hides the loading overlay. For a web page, initWebView
 * installs clients that shorten titles, hide the overlay and send some schemes to other apps, and
 * only then is the URL loaded. onBackPressed walks web history first, and when the page was opened
 * as home it starts MainActivity before closing.
 */
package com.zalmevik.news.UI.web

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
import android.widget.LinearLayout
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.zalmevik.news.R
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util2.AppInfo
import com.zalmevik.news.util2.CacheUtils
import com.quadario.common.utils.Logger
import com.quadario.common.utils.TextHelper
import wendu.webviewjavascriptbridge.WVJBWebView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class WebActivity : BaseActivity<WebContract.Presenter>(), OnLoadCompleteListener, OnPageChangeListener, OnPageErrorListener, WebContract.View {

    /**
     * Delegates to newPresenter, which is protected so a subclass can supply its own presenter.
     */
    override fun createPresenter(): WebContract.Presenter? {
        return newPresenter()
    }
    /**
     * PDFView calls this once the document is loaded; the page-error callback below clears the
     * overlay in the same way.
     */
    override fun loadComplete(nbPages: Int) {
        var loading = findViewById<LinearLayout>(R.id.loading_layout)
        loading?.visibility = View.GONE

    }

    override fun onPageError(page: Int, error: Throwable?) {
        var loading = findViewById<LinearLayout>(R.id.loading_layout)
        loading?.visibility = View.GONE

    }
    /**
     * Page changes need no handling; the empty body only satisfies the listener interface.
     */
    override fun onPageChanged(page: Int, pageCount: Int) {

    }
    protected fun newPresenter(): WebContract.Presenter {
        return WebContract.Presenter(this)
    }

    override fun getLayoutId() = R.layout.activity_web
    /**
     * Filled from the "url" extra in initData and empty when that extra is missing; readable from
     * outside but only set here.
     */
    var url = ""
        private set
    /**
     * Read by onBackPressed to decide whether MainActivity must be started on exit.
     */
    private var isHomePage = false
    override fun initData(bundle: Bundle?) {

        // The toolbar back button goes through onBackPressed, so it follows web history just like
        // the hardware back key.
        showBack(listener = View.OnClickListener {
            onBackPressed()
        })
        url = intent.getStringExtra("url") ?: ""
        isHomePage = intent.getBooleanExtra("isHome", false)

        setCenterTitle(intent.getStringExtra("title"))
        Logger.debug("请求地址：" + url)


            // The ignore-case match sends both "a.pdf" and "a.PDF" to the PDF path, while
            // "a.pdf?x=1" does not end with "pdf" and goes to the web view.
            if (url.endsWith("pdf",true)){
                val Pdfview = findViewById<PDFView>(R.id.pdfView)
                Pdfview.visibility = View.VISIBLE
                var wv = findViewById<WVJBWebView>(R.id.web_view)
                wv.visibility = View.GONE

              // Android does not allow network I/O on the main thread, so the download runs on its
              // own thread.
              thread {
                  try {
                      val fileDir = CacheUtils.getCacheDir(this@WebActivity)
                      // The cache file name comes from the URL, and deleting it first means a
                      // failed download leaves no file rather than an old one.
                      val file = File(fileDir, TextHelper.getFileName(url))
                      //清空pdf缓存
                      CacheUtils.deleteFile(file)

                      val connection = URL(url).openConnection() as HttpURLConnection
                      // With both timeouts at 5000 ms, a slow server raises an exception that the
                      // catch below only prints, so the overlay is not hidden.
                      connection.readTimeout = 5000
                      connection.connectTimeout = 5000
                      connection.requestMethod = "GET"
                      val responseCode = connection.responseCode
                      // Only a 200 response goes on; any other code, such as 404, ends the thread
                      // with nothing rendered.
                      if (responseCode == HttpURLConnection.HTTP_OK) {
                          val inputStream = connection.inputStream
                          val saved = CacheUtils.writeStreamToFile(file, inputStream,false)
                          Logger.debug("下载PDF文件完成" + saved)
                          // The PDF is rendered only if writeStreamToFile reports that the file
                          // was written.
                          if (saved) {
                              // PDFView is a view, so loading it is posted to the UI thread.
                              runOnUiThread {
                                  val pdfView = findViewById<PDFView>(R.id.pdfView)
                                  // The builder opens at page 0, registers this activity for page
                                  // changes, load completion and page errors, uses no scroll
                                  // handle and no spacing, and fits pages to the width.
                                  pdfView.fromFile(file)
                                          .defaultPage(0)
                                          .c(false)
                                          .a(true)
                                          .onPageChange(this@WebActivity)
                                          .b(true)
                                          .onLoad(this@WebActivity)
                                          .scrollHandle(null)
                                          .spacing(0)
                                          .e(false)
                                          .onPageError(this@WebActivity)
                                          .d(true)
                                          .pageFitPolicy(FitPolicy.WIDTH)
                                          .f(true)
                                          .g(false)
                                          .load()
                              }

                          }
                      }
                  } catch (e: Exception) {
                      // A bad URL, a timeout or an I/O error ends here and is only printed.
                      e.printStackTrace()
                  }
              }



        }else{
            // The web path shows the web view, hides the PDF view and installs the clients before
            // loadUrl, so the first load already reports to them.
            var wv = findViewById<WVJBWebView>(R.id.web_view)

            wv.visibility = View.VISIBLE
            var Pdfview = findViewById<PDFView>(R.id.pdfView)

            Pdfview.visibility = View.GONE
            initWebView()
            findViewById<WVJBWebView>(R.id.web_view)?.loadUrl(url)
        }



    }

    private fun initWebView() {


        // Draws the web view with a software layer instead of hardware acceleration.
        findViewById<WVJBWebView>(R.id.web_view).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        findViewById<WVJBWebView>(R.id.web_view)?.setWebChromeClient(object : WebChromeClient() {
            // A null title becomes empty, and any title longer than 6 characters keeps its first 6
            // plus "...", so a 10-character title shows as 6 characters followed by "...".
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                var title: String = title?:""
                if (title.length>6){
                    title = title.substring(0, 6) + "..."
                }

                setCenterTitle(title)
            }
        })
        findViewById<WVJBWebView>(R.id.web_view)?.setWebViewClient(object : WebViewClient() {


            // Runs after every finished page, including later navigations, and hides the overlay
            // each time.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<LinearLayout>(R.id.loading_layout)?.visibility = View.GONE
                findViewById<WVJBWebView>(R.id.web_view)?.visibility = View.VISIBLE

            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // 证书有误时不继续加载
                handler.cancel()

                super.onReceivedSslError(view, handler, error)
            }

            // Returning true means the URL was handled here and the WebView will not load it,
            // while false lets the WebView load it. A finishing activity always gets false. A null
            // URL falls back to the activity's starting URL. The branches are checked in order,
            // and the first one that matches wins.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (!LifecycleChecker.isActivityAlive(this@WebActivity)) {
                    return false
                }
                var url = url ?: this@WebActivity.url

                return when {
                    // If the named package is not installed, openExternalApp returns false and the
                    // WebView tries to load the link itself.
                    url.contains("taobao://") -> openExternalApp(view, url, "com.taobao.taobao")

                    // This branch and the next two all hand off to the same package. Their checks
                    // mix the clicked URL with the activity's starting URL, and contains is
                    // case-sensitive, so "startApp" and "startapp" are tested separately. The last
                    // two apply only above API 23: on API 24 a clicked URL that contains
                    // "startapp" matches even when the starting URL does not.
                    url.contains("platformapi/startApp") or this@WebActivity.url.contains("platformapi/startapp") -> openExternalApp(view, url, "com.eg.android.AlipayGphone")
                    Build.VERSION.SDK_INT > 23 && (this@WebActivity.url.contains("platformapi")&&url.contains("startApp")) -> openExternalApp(view, url, "com.eg.android.AlipayGphone")
                    Build.VERSION.SDK_INT > 23 && url.contains("startapp") -> openExternalApp(view, url, "com.eg.android.AlipayGphone")

                    // These links open through a VIEW intent when some app can handle them, and
                    // the activity finishes whether or not one can.
                    url.startsWith("weixin://") || url.endsWith(".apk") || url.endsWith(".APK") -> {
                        val intent = Intent()
                        intent.action = "android.intent.action.VIEW"
                        intent.data = Uri.parse(url)
                        if (view != null) {
                            if (intent.resolveActivity(view.context.packageManager) != null) {
                                view.context.startActivity(intent)
                            }
                        }
                        finish()
                        true
                    }
                    // The app's own scheme is sent back out as a VIEW intent while this activity
                    // stays open. It returns true even when nothing resolves, so the WebView never
                    // tries to load the custom scheme.
                    url.startsWith("zalmevik://") -> {
                        val intent = Intent()
                        intent.action = "android.intent.action.VIEW"
                        intent.data = Uri.parse(url)
                        if (view != null) {
                            if (intent.resolveActivity(view.context.packageManager) != null) {
                                view.context.startActivity(intent)
                            }
                        }
                        true

                    }

                    else -> false
                }
            }
        })
    }

    /**
     * The intent names no package, so the system chooses the handler, and packageName is used only
     * for the install check. On success the web view steps back off the page that redirected, and
     * a thrown start returns false so the WebView handles the URL.
     */
    private fun openExternalApp(view: WebView?, url: String, packageName: String): Boolean {
        if (!LifecycleChecker.isActivityAlive(this@WebActivity) || !AppInfo.isAppInstalled(this@WebActivity, packageName)) {
            return false
        }
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        intent.data = Uri.parse(url)

        try {
            startActivity(intent)
            view?.goBack()
        } catch (e: Exception) {
            return false
        }
        return true
    }

    override fun onBackPressed() {

        // In PDF mode the web view never loads anything, so it has no history and back goes
        // straight to the else branch.
        if (findViewById<WVJBWebView>(R.id.web_view)?.canGoBack() == true) {
            findViewById<WVJBWebView>(R.id.web_view)?.goBack()
        } else {
            // When opened as home, MainActivity is started before this activity finishes, so back
            // lands on the main screen.
            if (isHomePage) {
                startActivity(Intent(this, MainActivity::class.java))
            }
            super.onBackPressed()
        }

    }

    /**
     * Reports through the view contract whether this activity is still alive.
     */
    override fun isComplete(): Boolean {
        return LifecycleChecker.isActivityAlive(this@WebActivity)
    }



}
