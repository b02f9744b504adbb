/*
 * Bridges a WebView page and native Android features. The page calls the @JavascriptInterface
 * methods, and results return asynchronously as script calls to resolve or reject functions under
 * gacMobileResolvers. The token, the biometric opt-in flag and the usage metrics all live in
 * GACMobileSettings, which this class reads and updates. Enabling biometrics passes through a
 * confirmation dialog and may launch an enrollment activity, after which
 * onReturnFromBiometricsEnroll settles the page's request. getToken shows a biometric prompt, and
 * only its callbacks settle that request.
 */
package com.elveza.goldaccountcentermobile

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * appId is what getDeviceInfo reports as deviceID; the deviceID stored in settings is not read
 * here.
 */
class JavaScriptAPI(
        private val context: AppCompatActivity,
        private val webView: WebView,
        private val settings: GACMobileSettings,
        private val appId: String
    ) {

    /**
     * indicates if this is the first time the app has been run on the device
     */
    private val firstRun: Boolean = settings.appsFirstRun()

    /**
     * used to format the stored and reported date values
     */
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * the alert used to prompt and confirm user opting-in to biometrics
     */
    private val setupBiometricsAlert = PromptSetupBiometrics({
        // Capability is checked again when the user confirms, giving three outcomes: ready opts in
        // and resolves; not enrolled opens enrollment and leaves the request pending; any other
        // state rejects.
        val canAuthenticate = BiometricManager.from(context).canAuthenticate()
        if(canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS){
            settings.updateOptInToBiometrics(true)
            resolveEnableBiometrics()
        }
        else if(canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            val enrollAction = getBiometricSettingAction()
            // The page's enable request stays unsettled until onReturnFromBiometricsEnroll runs
            // for this activity result.
            context.startActivityForResult(Intent(enrollAction), ACTIVITY_RESULT_ID)
        } else {
            rejectEnableBiometrics()
        }

    }, {
        // Declining also clears any stored token, because updateOptInToBiometrics(false) empties
        // it.
        settings.updateOptInToBiometrics(false)
        rejectEnableBiometrics()
    })

    /**
     * the alert used to prompt and confirm user opting-out of biometrics
     */
    private val optOutBiometricsAlert = PromptOptOutBiometrics({
        // Opting out empties the stored token, so later getToken calls reject until the user opts
        // in again and the page calls setToken.
        settings.updateOptInToBiometrics(false)
        resolveDisableBiometrics()
    }, {
        rejectDisableBiometrics()
    })

    /**
     * The biometrics object that authenticates users
     */
    private val bioPrompt = BiometricPrompt(
        context,
        ContextCompat.getMainExecutor(context),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(
                errorCode: Int,
                errString: CharSequence
            ) {
                super.onAuthenticationError(errorCode, errString)
                rejectGetToken()
            }

            override fun onAuthenticationSucceeded(
                result: BiometricPrompt.AuthenticationResult
            ) {
                super.onAuthenticationSucceeded(result)
                // The token is read again after authentication because settings.getToken returns
                // an empty string once the token is within ten minutes of expiry, or if its expiry
                // cannot be parsed.
                val token = settings.getToken()
                if (token == "") {
                    rejectGetToken()
                } else {
                    resolveGetToken(token ?: "")
                }
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                rejectGetToken()
            }
        })

    /**
     * Gets the intent action for the biometric setup activity
     */
    private fun getBiometricSettingAction(): String{
        return when {
            // Picks the most specific enrollment screen: biometric enrollment on API 30 and up,
            // fingerprint enrollment on 28 and 29, and general security settings below that.
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R -> {
                // Prompts the user to create credentials that your app accepts.
                Settings.ACTION_BIOMETRIC_ENROLL
            }
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P -> {
                Settings.ACTION_FINGERPRINT_ENROLL
            }
            else -> {
                Settings.ACTION_SECURITY_SETTINGS
            }
        }
    }

    /**
     * Resolve the request to save the userToken
     */
    @JavascriptInterface
    fun getToken() {
        val manager = BiometricManager.from(context)
        // Both a usable biometric and a non-empty, unexpired token are needed before the prompt is
        // shown; otherwise the request is rejected at once.
        if(manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS){
            val token = settings.getToken()
            if(!token.isNullOrEmpty()){
                // JavaScript interface calls do not arrive on the main thread, and BiometricPrompt
                // must be shown from it, so the prompt is posted to the main looper.
                Handler(context.mainLooper).post {
                    val promptInfo = BiometricPrompt.PromptInfo.Builder()
                        .setTitle(context.getString(R.string.biometrics_prompt_title))
                        .setNegativeButtonText("Cancel")
                        .build()
                    bioPrompt.authenticate(promptInfo)
                }
            }
            else {
                rejectGetToken()
            }
        }
        else {
            rejectGetToken()
        }
    }

    /**
     * Resolve the request to save the userToken
     */
    @JavascriptInterface
    fun setToken(token: String, expirationDate: String) {
        // Tokens are kept only for users who have opted in; otherwise the call is silently
        // ignored.
        if(settings.biometricsOptedIn())
        {
            settings.saveToken(token, expirationDate)
        }
    }

    /**
     * sets the api version the app will use when interacting with the token.
     */
    @JavascriptInterface
    fun runAsApiVersion(apiVersion: String) {
        settings.runAsApiVersion(apiVersion)
    }

    /**
     * Resolve the request to enable biometrics
     */
    @JavascriptInterface
    fun enableBiometrics() {
        val biometricManager = BiometricManager.from(context)
        val canAuthenticate = biometricManager.canAuthenticate()
        // The dialog is offered when biometrics are ready or merely not enrolled; for any other
        // state nothing is shown and no resolver is called.
        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS ||
                canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        {
            setupBiometricsAlert.show(context.supportFragmentManager, "biometricAlert")
        }
    }

    /**
     * Opens an alert popup asking if user is sure they want to Opt Out of Biometrics
     */
    @JavascriptInterface
    fun disableBiometrics() {
        optOutBiometricsAlert.show(context.supportFragmentManager, "disableBiometricAlert")
    }

    @JavascriptInterface
    fun trySolicitInAppReview(){
        // update date last reviewed
        val formattedDate = dateFormatter.format(Date())
        // The attempt time is stored before the review flow starts, so it is recorded even when
        // the request fails.
        settings.updateLastReviewAttempt(formattedDate)

        // complete in app review
        val reviewManager = ReviewManagerFactory.create(context)
        val request = reviewManager.requestReviewFlow()
        // The review flow is requested asynchronously, and the review UI is launched only after
        // that request succeeds.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful){
                val reviewInfo = task.result

                val flow = reviewManager.launchReviewFlow(context, reviewInfo)
                flow.addOnCompleteListener { }
            }
            else {
                val reviewErrorCode = (task.exception as ReviewException).errorCode
            }
        }
    }

    /**
     * Returns the device ID and indicates if it has a user token, or if it is Opted In to Biometrics
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        val biometricManager = BiometricManager.from(context)
        // Checking for a token goes through settings.getToken, which can also clear an expired
        // token as a side effect.
        val hasToken = !settings.getToken().isNullOrEmpty()
        // firstRun was captured when this object was built, because appsFirstRun sets the stored
        // flag to false; calling it again here would always report false.
        val appsFirstRun = if(firstRun) "true" else "false"
        val optedIn = if (settings.biometricsOptedIn()) "true" else "false"
        val installDateInMilli = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        val formattedInstallationDate = dateFormatter.format(Date(installDateInMilli))

        // gather last opened, times open, and last reviewed metrics
        val dateLastOpenedString = settings.retrieveLastOpenedDate()
        // The previous open date is read before being overwritten, so the report shows the prior
        // session. For example, opening on the second of a month after the first reports the
        // first.
        val currentDateTimeLiteral = dateFormatter.format(Date())
        settings.updateLastOpenedDate(currentDateTimeLiteral)
        val openCount = settings.retrieveOpenCount()
        val lastReviewedString = settings.retrieveLastReviewAttempt()

        // Reported as capable even when nothing is enrolled, matching the states in which
        // enableBiometrics shows its dialog.
        val biometrics = when (biometricManager.canAuthenticate()){
            BiometricManager.BIOMETRIC_SUCCESS,
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->"true"
            else -> "false"
        }
        // The JSON is built by string templates: the device ID, version and date values are
        // quoted, while the booleans and the count are inserted bare.
        return "{\"deviceID\":\"$appId\",\"hasUserToken\":$hasToken,\"biometricsCapable\":$biometrics,\"firstRun\":$appsFirstRun,\"optedInToBiometrics\":$optedIn,\"appVersion\":\"${BuildConfig.VERSION_NAME}\",\"appInstallationDate\":\"$formattedInstallationDate\",\"lastOpenedDate\":\"$dateLastOpenedString\",\"timesOpenCount\":$openCount,\"lastReviewAttempt\":\"$lastReviewedString\"}"
    }

    /**
     * Opens the URL outside of the app
     */
    @JavascriptInterface
    fun openURLOutsideApp(url: String) {
        // ACTION_VIEW hands the URI to whatever app handles it, outside this WebView.
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        context.startActivity(i)
    }

    /**
     * Capability is checked again after the enrollment screen closes, since the user may have left
     * without enrolling; only BIOMETRIC_SUCCESS opts in and resolves.
     */
    fun onReturnFromBiometricsEnroll() {
        val biometricManager = BiometricManager.from(context)
        val didSucceed = biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS

        if(didSucceed){
            settings.updateOptInToBiometrics(true)
            resolveEnableBiometrics()
        } else {
            rejectEnableBiometrics()
        }
    }

    private fun resolveEnableBiometrics() {
        executeJavascript("gacMobileResolvers.enableBiometrics.resolve()")
    }

    private fun rejectEnableBiometrics() {
        executeJavascript("gacMobileResolvers.enableBiometrics.reject()")
    }

    private fun rejectDisableBiometrics() {
        executeJavascript("gacMobileResolvers.disableBiometrics.reject()")
    }

    private fun resolveDisableBiometrics() {
        executeJavascript("gacMobileResolvers.disableBiometrics.resolve()")
    }

    private fun rejectGetToken() {
        executeJavascript("gacMobileResolvers.getToken.reject()")
    }

    private fun resolveGetToken(token: String) {
        // the token is passed as an escaped string literal so it can't break out of the script
        executeJavascript("gacMobileResolvers.getToken.resolve(${JSONObject.quote(token)})")
    }

    /**
     * Scripts are posted to the WebView's thread because evaluateJavascript must run on the UI
     * thread, while callers here come from several threads.
     */
    private fun executeJavascript(script: String) {
        webView.post {
            webView.evaluateJavascript(script) {}
        }
    }

    companion object {
        /**
         * The request code the enrollment activity is started with in setupBiometricsAlert.
         */
        const val ACTIVITY_RESULT_ID: Int = 42
    }
}
