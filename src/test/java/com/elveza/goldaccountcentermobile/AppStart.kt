/*
 * Drives one launch and writes the app's visible state to standard output instead of asserting it.
 * It prints the launcher activity, loaded URL, user agent, JavaScript interface, stored device ID,
 * and any permission request, dialog or snackbar. It then plays the WebView engine by asking the
 * client to intercept the main-frame request for the loaded URL. It prints either the page and
 * whether the gacMobile script sits in its head, or the activity started in its place.
 */
package com.elveza.goldaccountcentermobile

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Not a test: the README's start (`mvn test -Pstart`). Starts the app from the launcher under
 * Robolectric, with the stand-in web app running, and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // The !! fails the run if the manifest declares no launcher activity for the package.
        val launcher = AppHost.app.packageManager.getLaunchIntentForPackage(AppHost.app.packageName)!!
        println("launcher: ${launcher.component!!.className}")
        val activity = AppHost.start()
        val web = AppHost.web(activity)
        println("loaded: ${web.lastLoadedUrl}")
        println("user agent: ${activity.webView.settings.userAgentString}")
        println("JavaScript interface realGACMobile: ${web.getJavascriptInterface("realGACMobile")?.javaClass?.name}")
        println("device ID: ${activity.getPreferences(Activity.MODE_PRIVATE).getString("deviceID", "")}")
        shadowOf(activity).lastRequestedPermission?.let { println("permission asked: ${it.requestedPermissions.joinToString()}") }
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("dialog: ${shadowOf(it).title}") }
        AppHost.snackbars(activity).forEach { println("snackbar: ${AppHost.text(it)}") }

        // the WebView engine asks the WebViewClient for the page it loads
        val page = web.webViewClient.shouldInterceptRequest(activity.webView, AppHost.request(web.lastLoadedUrl))
        // Null means the client did not serve the page; when the fetch failed it starts another
        // activity, which is printed here.
        if (page == null) {
            println("page: not fetched; started ${shadowOf(activity).nextStartedActivity?.component?.className}")
        } else {
            val html = page.data.reader().readText()
            println("page: ${page.statusCode} ${page.mimeType} ${page.encoding}")
            // Only the text before </head> is searched, so a script placed later in the body
            // counts as missing.
            println("gacMobile script in <head>: ${html.substringBefore("</head>").contains("var gacMobile = {")}")
            println(html)
        }
    }
}
