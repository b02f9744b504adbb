/*
 * Checks MainActivity's launch behaviour end to end under Robolectric. It covers WebView setup and
 * the stored device ID, and the redirect to WebViewVersionErrorActivity for an old WebView. It
 * also covers the exit confirmation on back, the notification permission with its rationale
 * snackbar, and the immediate in-app update loop. Most cases start through AppHost.start, which
 * waits for gac_url to load. The update case swaps a private field and calls a private method by
 * reflection, so renaming either breaks it only at run time.
 */
package com.elveza.goldaccountcentermobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import com.elveza.goldaccountcentermobile.databinding.ActivityWebViewVersionErrorBinding
import com.elveza.goldaccountcentermobile.webChromeClient.GACWebChromeClient
import com.elveza.goldaccountcentermobile.webViewClient.GACWebViewClient
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsTheWebAppWithTheApi() {
        val activity = AppHost.start()
        val web = AppHost.web(activity)
        val settings = activity.webView.settings
        assertEquals(activity.getString(R.string.gac_url), web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("realGACMobile") is JavaScriptAPI)
        // The marker is appended to the default user agent after a single space.
        assertTrue(settings.userAgentString.endsWith(" GACMobile"))
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(web.webViewClient is GACWebViewClient && web.webChromeClient is GACWebChromeClient)
        // the token task fails here (no project ID), so a new device ID is stored
        val stored = activity.getPreferences(Activity.MODE_PRIVATE)
        // Only the length is checked, because a new ID is made on every run.
        assertEquals(36, stored.getString("deviceID", "")!!.length)
        // The launch counts as the first open.
        assertEquals(1, stored.getInt("openCount", 0))
    }

    @Test
    fun tooOldWebViewShowsTheVersionError() {
        // A user agent reporting Chrome 59 must fail the version check. It is set before the
        // activity is built because the check runs during setup, before any URL loads.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 7.0) Chrome/59.0.3071.125 Mobile Safari/537.36")
        // Built directly rather than through AppHost.start, whose wait for a loaded URL would time
        // out here.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewVersionErrorActivity::class.java.name, started.component!!.className)
        assertNull(AppHost.web(activity).lastLoadedUrl)

        // Built from the started intent so the error activity receives exactly what the app sent.
        val error = Robolectric.buildActivity(WebViewVersionErrorActivity::class.java, started).setup().get()
        val root = error.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals(error.getString(R.string.web_view_too_old), ActivityWebViewVersionErrorBinding.bind(root).tooOldError.text)
    }

    @Test
    fun backPressAsksBeforeClosing() {
        val activity = AppHost.start()
        // Going through the dispatcher runs the back callback the activity registered.
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Closing Activity", shadowOf(dialog).title)
        // The negative button keeps the activity open; the positive one below finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationPermissionIsAskedAndExplainedAfterADenial() {
        val first = AppHost.start()
        // On a first launch with no rationale needed, the permission is requested directly.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(first).lastRequestedPermission.requestedPermissions)

        // Once a rationale is required, the next launch requests nothing itself and shows a
        // snackbar whose action makes the request.
        shadowOf(AppHost.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val activity = AppHost.start()
        assertNull(shadowOf(activity).lastRequestedPermission)
        AppHost.waitFor { AppHost.snackbars(activity).isNotEmpty() }
        // single() also checks that exactly one snackbar is showing.
        AppHost.snackbars(activity).single().findViewById<Button>(com.google.android.material.R.id.snackbar_action).performClick()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // dismissed after 4 s
        Thread.sleep(4200)
        // Each round moves the main looper clock one second until the snackbar has been removed,
        // failing after waitFor's ten seconds.
        AppHost.waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            AppHost.snackbars(activity).isEmpty()
        }
    }

    @Test
    fun availableUpdateStartsTheImmediateFlowAgainAfterACancel() {
        val activity = AppHost.start()
        val store = FakeAppUpdateManager(activity)
        // Offers version code 2 as an immediate update.
        store.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        // the Play Store: the real manager fails at once here, so the test's fake takes its place
        MainActivity::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(activity, store as AppUpdateManager)
        // Called again by hand because the launch-time check ran with the real manager, before the
        // fake was set.
        MainActivity::class.java.getDeclaredMethod("checkForAppUpdates").apply { isAccessible = true }.invoke(activity)
        AppHost.waitFor { store.isImmediateFlowVisible }

        store.userRejectsUpdate()
        // A cancelled result with request code 123 must make the activity show the update dialog.
        shadowOf(activity).callOnActivityResult(123, Activity.RESULT_CANCELED, null)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.update_title), shadowOf(dialog).title)
        // Confirming must restart the immediate flow, which the wait below checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitFor { store.isImmediateFlowVisible }
    }
}
