/*
 * Gives the Robolectric tests one way to start MainActivity as the launcher would, and ways to
 * drive it afterwards. start installs the Firebase init provider and builds the activity through
 * its whole lifecycle. It then spins the main looper through waitFor until the WebView has a
 * loaded URL. The remaining helpers read state back through Robolectric shadows: the shadow
 * WebView and its client, fake engine requests, and the Snackbar layouts attached to
 * webview_layout.
 */
package com.elveza.goldaccountcentermobile

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the parts of Android that Robolectric does not: the FirebaseInitProvider that the manifest
 * declares, and the WebView engine's requests.
 */
object AppHost {
    val app get() = RuntimeEnvironment.getApplication()

    /** Starts MainActivity from the launcher and waits for the Firebase token task to load gac_url. */
    fun start(): MainActivity {
        // each test has its own storage dirs, while FileProvider keeps the first ones it saw
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Set up before the activity is built, so the token task the activity starts finds
        // Firebase already initialised.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.mylendmark.www.firebaseinitprovider")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // lastLoadedUrl stays null until the token task's result has been handled on the main
        // looper and gac_url loaded, so a non-null value marks the end of startup.
        waitFor { shadowOf(activity.webView).lastLoadedUrl != null }
        return activity
    }

    fun web(activity: MainActivity): ShadowWebView = shadowOf(activity.webView)

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // Idles before testing the condition, so one already met after pending main-thread
            // work returns without any sleep.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The deadline is checked only after a failed test, so the condition runs at least
            // once even with seconds = 0.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // The 20 ms pause gives background threads time to post before the next round of
            // idling.
            Thread.sleep(20)
        }
    }

    /** A request as the WebView engine makes it. */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        // Only the URL and the main-frame flag vary; every request is a plain GET without
        // redirect, gesture or headers.
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun client(webView: WebView) = shadowOf(webView).webViewClient

    /** The snackbars shown on the main layout, oldest first. */
    fun snackbars(activity: MainActivity): List<Snackbar.SnackbarLayout> {
        val layout = activity.findViewById<ViewGroup>(R.id.webview_layout)
        // Only direct children of webview_layout are checked, so a Snackbar attached to another
        // parent is not found; child order gives oldest first.
        return (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<Snackbar.SnackbarLayout>()
    }

    /**
     * The message view is looked up by its Material id, so a layout without it fails on .text.
     */
    fun text(snackbar: Snackbar.SnackbarLayout) =
        snackbar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
}
