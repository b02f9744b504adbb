/*
 * Exercises the JavaScriptAPI object that the started activity registered on its WebView, calling
 * its methods from the test thread as the page would. Answers come back later as scripts evaluated
 * in the page, gacMobileResolvers.<method>.resolve() or reject(). Each check therefore idles the
 * main looper and reads the last evaluated script. Dialogs, the biometric prompt and the enrol
 * screen are driven through Robolectric shadows. getDeviceInfo's JSON shows the stored state that
 * each call leaves behind.
 */
package com.elveza.goldaccountcentermobile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.time.Duration
import java.time.Instant

/** Calls the interface that the started app added as `realGACMobile`, as the page does. */
@RunWith(RobolectricTestRunner::class)
class JavaScriptAPITest {
    private lateinit var activity: MainActivity
    private lateinit var api: JavaScriptAPI

    @Before
    fun start() {
        activity = AppHost.start()
        api = AppHost.web(activity).getJavascriptInterface("realGACMobile") as JavaScriptAPI
    }

    /** The script that the app evaluated last in the page. */
    private fun answer(): String? {
        // Idled first because the answer is evaluated by work queued on the main looper. Only the
        // latest script is kept, so an earlier answer is lost if two arrive before one check.
        shadowOf(Looper.getMainLooper()).idle()
        return AppHost.web(activity).lastEvaluatedJavascript
    }

    private fun info() = JSONObject(api.getDeviceInfo())

    private fun expiresIn(minutes: Long) = Instant.now().plus(Duration.ofMinutes(minutes)).toString()

    /**
     * Extracted from the platform BiometricManager service, so changing it changes what the app
     * sees when it checks for enrolled biometrics.
     */
    private fun biometrics() = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))

    private fun tapDialog(button: Int) {
        // Idles first so that the dialog the call queued exists, then again after the click so the
        // answer reaches the page.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Opting in is the confirm dialog's positive button; a token is kept only after this.
     */
    private fun optIn() {
        api.enableBiometrics()
        tapDialog(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun getTokenResolvesAfterTheBiometricPrompt() {
        api.getToken()
        // Before opting in, getToken rejects at once without showing a prompt.
        assertEquals("gacMobileResolvers.getToken.reject()", answer())

        optIn()
        // The embedded quote checks escaping: the resolve call must carry the token as the string
        // literal "abc\"123".
        api.setToken("abc\"123", expiresIn(60))
        api.getToken()
        // Idling a second lets the prompt show, so the shadow has a current session to complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals("gacMobileResolvers.getToken.resolve(\"abc\\\"123\")", answer())

        api.getToken()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A prompt error, here hardware unavailable, rejects even though a valid token is stored.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, "gone")
        assertEquals("gacMobileResolvers.getToken.reject()", answer())
    }

    @Test
    fun setTokenKeepsTheTokenOnlyWhenOptedIn() {
        api.setToken("abc", expiresIn(60))
        // A token set before opting in is dropped, not held until opt-in.
        assertFalse(info().getBoolean("hasUserToken"))
        optIn()
        api.setToken("abc", expiresIn(60))
        assertTrue(info().getBoolean("hasUserToken"))
    }

    @Test
    fun apiVersionChoosesTheExpiryRule() {
        optIn()
        // Five minutes left: within version 1's ten-minute margin but not expired for version 2,
        // so switching versions flips hasUserToken on the same stored token.
        api.setToken("abc", expiresIn(5))
        api.runAsApiVersion("2")
        assertTrue(info().getBoolean("hasUserToken"))
        api.runAsApiVersion("1")
        assertFalse(info().getBoolean("hasUserToken"))
    }

    @Test
    fun enableBiometricsOptsInOrEnrolsFirst() {
        // With biometrics enrolled, confirming opts in directly.
        api.enableBiometrics()
        tapDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("gacMobileResolvers.enableBiometrics.resolve()", answer())
        assertTrue(info().getBoolean("optedInToBiometrics"))

        api.enableBiometrics()
        // Declining rejects and also turns the earlier opt-in off.
        tapDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("gacMobileResolvers.enableBiometrics.reject()", answer())
        assertFalse(info().getBoolean("optedInToBiometrics"))

        // none enrolled (the shadow answers its authenticator type): the enrol screen, then its return
        biometrics().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        api.enableBiometrics()
        tapDialog(DialogInterface.BUTTON_POSITIVE)
        // With none enrolled, confirming starts the system enrol settings for a result instead of
        // opting in.
        val enrol = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, enrol.intent.action)
        shadowOf(activity).receiveResult(enrol.intent, Activity.RESULT_CANCELED, null)
        // A cancelled enrolment rejects.
        assertEquals("gacMobileResolvers.enableBiometrics.reject()", answer())

        api.enableBiometrics()
        tapDialog(DialogInterface.BUTTON_POSITIVE)
        // The type is changed before the result arrives, so whatever the app checks on return sees
        // enrolled biometrics and resolves.
        biometrics().setAuthenticatorType(0)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("gacMobileResolvers.enableBiometrics.resolve()", answer())
        assertTrue(info().getBoolean("optedInToBiometrics"))

        // dismissed without an answer
        api.enableBiometrics()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).cancel()
        // Cancelling the dialog, with neither button pressed, also rejects and leaves the user
        // opted out.
        assertEquals("gacMobileResolvers.enableBiometrics.reject()", answer())
        assertFalse(info().getBoolean("optedInToBiometrics"))
    }

    @Test
    fun disableBiometricsOptsOutAndClearsTheToken() {
        optIn()
        api.setToken("abc", expiresIn(60))
        api.disableBiometrics()
        // Declining the disable dialog keeps both the opt-in and the token.
        tapDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("gacMobileResolvers.disableBiometrics.reject()", answer())
        assertTrue(info().getBoolean("optedInToBiometrics"))

        api.disableBiometrics()
        tapDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("gacMobileResolvers.disableBiometrics.resolve()", answer())
        assertFalse(info().getBoolean("optedInToBiometrics"))
        // Opting out also clears the stored token.
        assertFalse(info().getBoolean("hasUserToken"))
    }

    @Test
    fun inAppReviewStoresTheAttempt() {
        // Before any attempt the key holds an empty string rather than being absent.
        assertEquals("", info().getString("lastReviewAttempt"))
        api.trySolicitInAppReview()
        // no Play Store here: the review flow fails and the app carries on
        shadowOf(Looper.getMainLooper()).idle()
        // The attempt time is stored even though the flow failed, as a UTC instant in whole
        // seconds.
        assertTrue(info().getString("lastReviewAttempt").matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")))
    }

    @Test
    fun deviceInfoIsOneJsonObject() {
        val info = info()
        assertEquals(activity.getPreferences(Activity.MODE_PRIVATE).getString("deviceID", ""), info.getString("deviceID"))
        assertFalse(info.getBoolean("hasUserToken"))
        assertTrue(info.getBoolean("biometricsCapable"))
        assertTrue(info.getBoolean("firstRun"))
        assertFalse(info.getBoolean("optedInToBiometrics"))
        assertEquals("2.11.6.1", info.getString("appVersion"))
        // The launch itself counts as the first open.
        assertEquals(1, info.getInt("timesOpenCount"))
        // Empty on this first call, which then sets it, so the second getDeviceInfo call below
        // sees a value: reading device info changes state.
        assertEquals("", info.getString("lastOpenedDate"))
        assertTrue(info.has("appInstallationDate"))
        // Exactly ten keys, so adding a field to getDeviceInfo means updating this count.
        assertEquals(10, info.length())
        assertTrue(info().getString("lastOpenedDate").isNotEmpty())
    }

    @Test
    fun openURLOutsideAppViewsTheUrl() {
        api.openURLOutsideApp("https://example.com/help")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/help", started.dataString)
    }
}
