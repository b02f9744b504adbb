/*
 * Runs GACWebViewClient against a MockWebServer and checks the three ways it treats requests. The
 * client fetches main-frame loads of the index itself and injects the gacMobile script before
 * </head>. Failures on the app host open ErrorScreen. Links are probed with a HEAD request and
 * then either handed to a system viewer, or queued with DownloadManager when served as
 * attachments. A queued file is opened through the FileProvider once the completion broadcast
 * names its download ID. These results arrive from background work, so checks wait on the main
 * looper through AppHost.waitFor.
 */
package com.elveza.goldaccountcentermobile.webViewClient

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebViewClient.ERROR_CONNECT
import com.elveza.goldaccountcentermobile.AppHost
import com.elveza.goldaccountcentermobile.ErrorScreen
import com.elveza.goldaccountcentermobile.MainActivity
import com.elveza.goldaccountcentermobile.R
import com.elveza.goldaccountcentermobile.databinding.ActivityErrorScreenBinding
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GACWebViewClientTest {
    /** The web app, on gac_url's port. */
    private val server = MockWebServer()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        server.start(8080)
        activity = AppHost.start()
        // Drops whatever the launch started, so startedErrorScreen sees only activities started by
        // each test.
        shadowOf(activity).clearNextStartedActivities()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Consumes the next started activity, so a second call looks at the one after it.
     */
    private fun startedErrorScreen() = shadowOf(activity).nextStartedActivity?.component?.className == ErrorScreen::class.java.name

    private fun snackbarText() = AppHost.snackbars(activity).lastOrNull()?.let(AppHost::text)

    /** An app that can view this URI and type, as the system would have it. */
    private fun installViewer(uri: Uri, type: String) {
        // Registered only for this exact URI and type, so no other URI or type resolves to the
        // viewer.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type), info)
    }

    @Test
    fun indexComesBackWithTheApiScript() {
        server.enqueue(MockResponse().setResponseCode(200).setHeader("content-type", "text/html; charset=UTF-8")
            .setHeader("X-Server", "web app").setBody("<html><head><title>GAC</title></head><body>app</body></html>"))
        // For a main-frame request to the root, the client returns its own response rather than
        // null.
        val response = AppHost.client(activity.webView).shouldInterceptRequest(activity.webView, AppHost.request("http://localhost:8080/"))!!
        assertEquals(200, response.statusCode)
        // The Content-Type header is split: the mime type without parameters, and the charset as
        // the encoding, lowercased from UTF-8 to utf-8.
        assertEquals("text/html", response.mimeType)
        assertEquals("utf-8", response.encoding)
        // Other response headers from the server are passed on.
        assertEquals("web app", response.responseHeaders["X-Server"])
        val page = response.data.reader().readText()
        assertTrue(page.substringBefore("</head>").contains("var gacMobile = {"))
        // The fetch carries the WebView's user agent, marker included.
        assertTrue(server.takeRequest().getHeader("User-Agent")!!.endsWith(" GACMobile"))

        // a compressed index: jsoup inflates it, and the encoding is still the charset
        server.enqueue(MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setHeader("Content-Encoding", "gzip")
            .setBody(Buffer().apply { GzipSink(this).buffer().use { it.writeUtf8("<html><body>inflated</body></html>") } }))
        val inflated = AppHost.client(activity.webView).shouldInterceptRequest(activity.webView, AppHost.request("http://localhost:8080/"))!!
        assertEquals("utf-8", inflated.encoding)
        assertTrue(inflated.data.reader().readText().contains("inflated"))

        // other pages and sub-resources pass through untouched
        assertNull(AppHost.client(activity.webView).shouldInterceptRequest(activity.webView, AppHost.request("http://localhost:8080/app.js", false)))
        // The app.js request is not main-frame, so null hands it back to the engine and no
        // ErrorScreen starts.
        assertTrue(!startedErrorScreen())

        server.enqueue(MockResponse().setResponseCode(500))
        // A 500 on the index is not served: the client returns null and starts ErrorScreen.
        assertNull(AppHost.client(activity.webView).shouldInterceptRequest(activity.webView, AppHost.request("http://localhost:8080/")))
        assertTrue(startedErrorScreen())
    }

    @Test
    fun loadErrorsOnTheAppHostShowTheErrorScreen() {
        val client = AppHost.client(activity.webView)
        val error = object : WebResourceError() {
            override fun getErrorCode() = ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        // An error for another host is ignored.
        client.onReceivedError(activity.webView, AppHost.request("https://elsewhere.example/"), error)
        assertTrue(!startedErrorScreen())
        client.onReceivedError(activity.webView, AppHost.request("http://localhost:8080/"), error)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ErrorScreen::class.java.name, started.component!!.className)
        client.onReceivedSslError(activity.webView, null, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://localhost/"))
        assertTrue(startedErrorScreen())

        // Built from the started intent to check the layout the screen shows.
        val screen = Robolectric.buildActivity(ErrorScreen::class.java, started).setup().get()
        val root = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals(screen.getString(R.string.fatal_error), ActivityErrorScreenBinding.bind(root).fatalErrorText.text)
    }

    @Test
    fun htmlLinksOpenInTheSystem() {
        val link = Uri.parse("http://localhost:8080/page.html")
        // One response for each link attempt, since the client first probes each link with a HEAD
        // request.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/html; charset=utf-8"))
        server.enqueue(MockResponse().setHeader("Content-Type", "text/html; charset=utf-8"))
        // true keeps the WebView from navigating; the client's answer arrives later as a snackbar
        // or a started activity.
        assertTrue(AppHost.client(activity.webView).shouldOverrideUrlLoading(activity.webView, AppHost.request(link.toString())))
        AppHost.waitFor { snackbarText() != null }
        // No app resolves a text/html view of this URL yet, so the client reports that in a
        // snackbar.
        assertEquals("No system app available to open link", snackbarText())

        installViewer(link, "text/html")
        AppHost.client(activity.webView).shouldOverrideUrlLoading(activity.webView, AppHost.request(link.toString()))
        AppHost.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link, opened.data)
        // The first probe was a HEAD; the second request also carries the app's user agent.
        assertEquals("HEAD", server.takeRequest().method)
        assertTrue(server.takeRequest().getHeader("User-Agent")!!.endsWith(" GACMobile"))
    }

    @Test
    fun filesAreDownloadedThenOpenedThroughTheFileProvider() {
        val link = "http://localhost:8080/files/1"
        // One attachment response per download attempt; the Content-Disposition filename is the
        // name the file is saved and shown under.
        repeat(2) {
            server.enqueue(MockResponse().setHeader("Content-Type", "application/pdf")
                .setHeader("Content-Disposition", "attachment; filename=report.pdf"))
        }
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloads = shadowOf(manager)
        // what the system broadcasts when the latest download, or the one after it, finishes
        fun completed(later: Long = 0) = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
            manager.query(DownloadManager.Query()).use { c -> generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.max() } + later)
        AppHost.client(activity.webView).shouldOverrideUrlLoading(activity.webView, AppHost.request(link))
        // requestCount counts the requests enqueued on the shadow DownloadManager, not server
        // hits.
        AppHost.waitFor { downloads.requestCount == 1 }
        // the receiver finds the file where the request put it
        val file = File(activity.externalCacheDir, "report.pdf")
        assertEquals("Downloading report.pdf", snackbarText())

        // another download finishes first, then this one
        activity.sendBroadcast(completed(later = 1))
        // A condition of true idles the looper once, so the receiver handles the earlier broadcast
        // for an ID one past the latest; it opens nothing, and the file need not exist yet.
        AppHost.waitFor { true }
        file.writeText("%PDF-1.4")
        // The viewer must receive a content URI under the provider's downloads path, not a file:
        // URI.
        val contentUri = Uri.parse("content://com.mylendmark.www.fileprovider/downloads/report.pdf")
        installViewer(contentUri, "application/pdf")
        // completed() reads the largest ID in the manager's table, the download just queued, so
        // this broadcast matches it.
        activity.sendBroadcast(completed())
        AppHost.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(contentUri, shadowOf(activity).nextStartedActivity.data)

        // a download that leaves no file
        file.delete()
        // With the file deleted, the second download's completion finds nothing and is reported as
        // a download error.
        AppHost.client(activity.webView).shouldOverrideUrlLoading(activity.webView, AppHost.request(link))
        AppHost.waitFor { downloads.requestCount == 2 }
        // completed() now names the second download, the latest one queued.
        activity.sendBroadcast(completed())
        AppHost.waitFor { snackbarText() == "An error occurred while downloading report.pdf" }
    }
}
