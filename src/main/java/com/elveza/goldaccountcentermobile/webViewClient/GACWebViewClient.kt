/*
 * Routes the WebView's traffic. Every link navigation is handed to ExternalFileManager instead of
 * loading in the WebView. The app's root page is swapped for the script-injected copy from
 * GACIndexHTMLManager. Load or SSL errors on the app's own host open ErrorScreen. Hosts are
 * compared by URL(appURL).host only, so scheme and port are ignored.
 */
package com.elveza.goldaccountcentermobile.webViewClient

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.elveza.goldaccountcentermobile.ErrorScreen
import com.elveza.goldaccountcentermobile.MainActivity

import java.net.URL

class GACWebViewClient(
    private val context: MainActivity,
    private val appURL: String,
    userAgent: String,
    private val debugMode: Boolean,
    private val downloadManager: DownloadManager
) : WebViewClient() {
    private val gacHTMLManager = GACIndexHTMLManager(userAgent, appURL)
    private val externalFileManager = ExternalFileManager(context, userAgent, downloadManager)

    // For all sdk versions >= 24
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        //Display the link elsewhere
        //check the link type
        //If it's not HTML, download to cache and open with OS apps
        request?.url?.let {
            // Returning true keeps the WebView from loading the URL itself.
            externalFileManager.openAppActivity(it)
            return true
        }
        return false
    }

    // For all sdk versions < 24
    @Deprecated(
        "Deprecated, but required for android 23. When we raise the minimum " +
                "SDK we can delete this function"
    )
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // We will only reach this function if the sdk is < 24
        if (url != null) {
            //Display the link elsewhere
            //check the link type
            //If it's not HTML, download to cache and open with OS apps
            url.let {
                val parsedURL = Uri.parse(it)
                externalFileManager.openAppActivity(parsedURL)
                return true
            }
        }
        return false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        val errorHost = request?.url?.host

        // In debug mode, app-host errors get the default handling instead of ErrorScreen.
        if (!debugMode && errorHost == URL(appURL).host) {
            goToError()
        } else {
            super.onReceivedError(view, request, error)
        }
    }

  override fun onReceivedSslError(
      view: WebView?,
      handler: SslErrorHandler?,
      error: SslError?
  ) {
        val badURL = error?.url
        val errorHost = URL(badURL).host

        // SSL errors on the app host open ErrorScreen even in debug mode; for other hosts the
        // default handling cancels the load.
        if (errorHost == URL(appURL).host) {
            goToError()
        } else {
            super.onReceivedSslError(view, handler, error)
        }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
       // WebView calls this off the main thread, which allows the blocking Jsoup fetch inside.
       return interceptGACAndModifyIndex(request)
    }

    private fun interceptGACAndModifyIndex(request: WebResourceRequest?): WebResourceResponse? {

        if (request != null &&
            request.isForMainFrame &&
            request.url.host == URL(appURL).host &&
            request.url.path == "/"
        ) {
            val res = gacHTMLManager.getGACIndexHTML()

            // A null result still returns null, so the WebView loads the page normally, but
            // ErrorScreen is opened first.
            res ?: goToError()
            return res
        }

        return null
    }

    private fun goToError() {
        val intent = Intent(context, ErrorScreen::class.java)
        context.startActivity(intent)
    }
}
