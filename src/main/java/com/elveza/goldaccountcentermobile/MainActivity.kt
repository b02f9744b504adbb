/*
 * Hosts the web application in a WebView and connects it to Android services. onCreate counts
 * launches and checks the WebView's Chrome version. If the version is too old it opens
 * WebViewVersionErrorActivity; otherwise it sets up the WebView clients, checks for updates and
 * asks for notification permission. The page loads only after the Firebase messaging token task
 * completes, because the JavaScript interface needs the device ID that comes from it. Permission
 * and activity results come back through lambdas taken from the chrome client and the JavaScript
 * interface, so those lambdas must be set before matching results arrive.
 */
package com.elveza.goldaccountcentermobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.elveza.goldaccountcentermobile.databinding.ActivityMainBinding
import com.elveza.goldaccountcentermobile.webChromeClient.FileUploadManager
import com.elveza.goldaccountcentermobile.webChromeClient.GACWebChromeClient
import com.elveza.goldaccountcentermobile.webViewClient.GACWebViewClient
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Lowest Chrome major version webViewTooOld accepts; a lower one sends the user to
 * WebViewVersionErrorActivity instead of loading the page.
 */
const val MIN_CHROME_VERSION = 60

class MainActivity : AppCompatActivity() {
    /**
     * Request codes link results to their requests: NOTIFICATION_CODE for the notification
     * permission, UPDATE_APP_CODE for the in-app update flow checked in onActivityResult.
     */
    private val NOTIFICATION_CODE = 343
    private val UPDATE_APP_CODE = 123
    /**
     * Assigned only inside the Firebase token callback, so onActivityResult can hand a biometrics
     * enrollment result to the JavaScript interface; reading it before that callback has run
     * throws.
     */
    private lateinit var finishBiometricsEnroll: () -> Unit
    private lateinit var binding: ActivityMainBinding
    private lateinit var gacMobileSettings: GACMobileSettings
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Both upload lambdas are taken from GACWebChromeClient in initWebView, so they stay
     * unassigned when the version check sends the user to the error screen.
     */
    private lateinit var onFileUploadCallback: (intent: Intent?, fileSelected: Boolean) -> Unit
    private lateinit var onFileUploadPermission: (results: List<Pair<String, Int>>) -> Unit

    /**
     * Reads through binding, so it is usable only after onCreate has inflated the binding.
     */
    val webView get() = binding.webView

    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPreferences = getPreferences(MODE_PRIVATE)
        gacMobileSettings = GACMobileSettings(sharedPreferences)
        // The stored launch count goes up on every onCreate, which also includes recreation after
        // a configuration change.
        val openCount = gacMobileSettings.retrieveOpenCount()
        gacMobileSettings.updateOpenCount(openCount + 1)

        binding = ActivityMainBinding.inflate(layoutInflater)
        val gacUrl = getString(R.string.gac_url)
        // Read from the manifest flags; it turns WebView remote debugging on or off and is also
        // passed to GACWebViewClient.
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // View binding maps the id web_view to binding.webView, so this is the same view the
        // webView property returns.
        val webView: WebView = findViewById(R.id.web_view)

        val userAgent = webView.settings.userAgentString
        // The error activity is started without finishing this one, so MainActivity stays
        // underneath it with the back handler below still registered.
        if (webViewTooOld(userAgent)) {
            // Show error page
            val intent = Intent(this, WebViewVersionErrorActivity::class.java)
            startActivity(intent)
        }  else {
            initWebView(isDebuggable, webView, gacUrl)
        }

        // Back presses always open the confirmation dialog instead of going back in the WebView
        // history; only Yes finishes the activity.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                whenBackPressed()
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }

    fun whenBackPressed() {
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Closing Activity")
            .setMessage("Are you sure you want to close the app?")
            .setPositiveButton("Yes") { dialog, id ->
                finish()
            }
            .setNegativeButton("No", null)
            .show()
    }

    private fun initWebView(isDebuggable: Boolean, webView: WebView, gacUrl: String) {
        // Enable WebView debugging
        if (isDebuggable) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        else {
            WebView.setWebContentsDebuggingEnabled(false)
        }

        // The chrome client provides the upload result and permission handlers that
        // onActivityResult and onRequestPermissionsResult call later.
        val webChromeClient = GACWebChromeClient(this)
        onFileUploadCallback = webChromeClient.onFileUploadCallback
        onFileUploadPermission = webChromeClient.onFileUploadPermission

        var userAgent = webView.settings.userAgentString
        // The suffix marks requests from this app; the changed string is set on the WebView and is
        // also handed to GACWebViewClient.
        userAgent += " GACMobile"

        val downloadManager: DownloadManager =
            this.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val webViewClient = GACWebViewClient(this, gacUrl, userAgent, isDebuggable, downloadManager)
        webView.settings.userAgentString = userAgent
        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient
        webView.settings.domStorageEnabled = true
        // Enable JavaScript in the WebView
        webView.settings.javaScriptEnabled = true
        // Allow WebView to route popups based on user gesture
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.allowFileAccess = true

        // Update checking starts here, so it happens only when the WebView passes the version
        // check.
        appUpdateManager = AppUpdateManagerFactory.create(applicationContext)
        checkForAppUpdates()

        askNotificationPermissionIfNeeded()

        // The listener runs whether the token task succeeds or fails; getDeviceId then uses the
        // token, a stored ID, or a new random one.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                val deviceIDValue = getDeviceId(task, gacMobileSettings)
                val gacJavaScriptInterface = JavaScriptAPI(this, webView, gacMobileSettings, deviceIDValue)

                finishBiometricsEnroll = {
                    gacJavaScriptInterface.onReturnFromBiometricsEnroll()
                }

                // Posting defers the work to the WebView's queue; the interface is added before
                // loadUrl because injected objects appear only on a page loaded after the call.
                webView.post {
                    webView.addJavascriptInterface(gacJavaScriptInterface, "realGACMobile")
                    webView.loadUrl(gacUrl)
                }
            }
    }

    /**
     * When a rationale should be shown, an explanation snackbar comes first and its action makes
     * the request; otherwise the request is made directly if the permission is not granted.
     */
    private fun askNotificationPermissionIfNeeded() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            askForNotificationPermissions()
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermission()
        }
    }

    private fun askForNotificationPermissions() {
        val snackbar = Snackbar.make(
            this,
            webView,
            "To allow receive notifications from this app please grant the permission to do so",
            Snackbar.LENGTH_INDEFINITE
        ).setAction("Continue") { requestNotificationPermission() }
        snackbar.show()
        // Timer runs its task on a background thread, so the snackbar is dismissed through
        // runOnMainThread after 4000 ms; cancelling inside run ends the timer after this single
        // task.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                runOnMainThread {
                    snackbar.dismiss()
                }
            }
        }, 4000L)
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions make no
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_CODE
            )
        }
    }

    /**
     * A successful task overwrites the stored deviceID with the token; on failure an existing
     * non-empty ID is kept, and a random UUID is stored only when none exists.
     */
    private fun getDeviceId(task: Task<String>, gacMobileSettings: GACMobileSettings): String {
        if (task.isSuccessful) {
            // Get new FCM registration token
            gacMobileSettings.deviceID = task.result
        } else if (gacMobileSettings.deviceID.isNullOrEmpty()) {
            gacMobileSettings.deviceID = UUID.randomUUID().toString()
        }
        return gacMobileSettings.deviceID!!
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only file-upload permission results are handled; pairs are built up to the shorter
        // array, e.g. permissions [a, b] with results [0, -1] give [(a, 0), (b, -1)].
        if (requestCode == FileUploadManager.PERMISSIONS_REQUEST_CODE) {
            // Parse the grantResults into success or failure Pairs
            val results = (0..<minOf(grantResults.size, permissions.size)).map { i ->
                val grantResult = grantResults[i]
                val permission = permissions[i]
                Pair(permission, grantResult)
            }
            onFileUploadPermission(results)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Any result except RESULT_OK, such as a cancel, brings up a dialog whose button calls
        // updateApp, which restarts the immediate flow without checking availability again.
        if (requestCode == UPDATE_APP_CODE && resultCode != RESULT_OK) {
            val title = getString(R.string.update_title)
            val message = getString(R.string.update_message)
            val button = getString(R.string.update_button)
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button) { _, _ ->
                    this.updateApp()
                }
                .create()
                .show()
        }
        // These checks do not exclude each other, so every request code must stay distinct or
        // several handlers will run for one result.
        if (requestCode == JavaScriptAPI.ACTIVITY_RESULT_ID) {
            finishBiometricsEnroll()
        }
        if (requestCode == FileUploadManager.FILE_SELECT_INTENT_ID) {
            // Any result other than RESULT_OK, cancel included, is reported as no file selected,
            // and the intent is passed on unchanged.
            val fileSelected = resultCode == Activity.RESULT_OK
            onFileUploadCallback(intent, fileSelected)
        }
    }

    /**
     * Example: for "Chrome/59.0.3071.125" the text after the marker and one separator is
     * "59.0.3071.125", the part before the first dot is "59", and 59 < 60 gives true. A user agent
     * without "Chrome" counts as new enough, and a segment that is not a number makes toInt throw.
     */
    private fun webViewTooOld(userAgent: String): Boolean {
        var webViewTooOld = false
        if (userAgent.contains("Chrome")) {
            val versionMarker = "Chrome"
            val markerIndex = userAgent.indexOf(versionMarker)
            val start = userAgent.substring(markerIndex + versionMarker.length + 1) // +1 for spacing
            val chromeVersion = start.substring(0, start.indexOf("."))
            webViewTooOld = chromeVersion.toInt() < MIN_CHROME_VERSION
        }
        return webViewTooOld
    }

    /**
     * WebView.post runs the action on the UI thread; the snackbar timer depends on this.
     */
    private fun runOnMainThread(action: () -> Unit) {
        webView.post {
            action()
        }
    }

    private fun checkForAppUpdates() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // Only a success listener is attached, so a failed info request does nothing; the flow
        // starts only when an update is available and immediate updates are allowed.
        appUpdateInfoTask.addOnSuccessListener { info ->
            val isUpdateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            val isImmediateAllowed = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            if (isUpdateAvailable && isImmediateAllowed)  {
                startAppUpdateProcess(info)
            }
        }
    }

    private fun updateApp() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { info ->
            startAppUpdateProcess(info)
        }
    }

    private fun startAppUpdateProcess(info: AppUpdateInfo) {
        // The outcome arrives in onActivityResult under UPDATE_APP_CODE.
        appUpdateManager.startUpdateFlowForResult(
            info,
            AppUpdateType.IMMEDIATE,
            this,
            UPDATE_APP_CODE
        )
    }
}
