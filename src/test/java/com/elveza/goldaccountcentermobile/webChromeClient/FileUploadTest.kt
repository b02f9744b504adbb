/*
 * Plays the page's file input against GACWebChromeClient's onShowFileChooser and checks how the
 * answer reaches the ValueCallback. Without a camera feature, the client starts a multi-select
 * content picker at once. With one, it first asks for the camera permission; once granted, it
 * starts a chooser that also offers a photo written to a FileProvider URI. Answers come through
 * the activity's result handling, so each case ends by delivering a result for the intent the
 * activity started.
 */
package com.elveza.goldaccountcentermobile.webChromeClient

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import com.elveza.goldaccountcentermobile.AppHost
import com.elveza.goldaccountcentermobile.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {
    /** The page's file input: what the WebView engine hands to the chrome client. */
    private class Input : ValueCallback<Array<Uri>> {
        /**
         * Set by any answer, because a cancel answers with null and must be told apart from no
         * answer at all.
         */
        var answered = false
        var value: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) {
            answered = true
            this.value = value
        }
    }

    /**
     * Returns whether the client takes the request; the file chooser params are null in every call
     * here.
     */
    private fun choose(activity: MainActivity, input: Input) =
        AppHost.web(activity).webChromeClient.onShowFileChooser(activity.webView, input, null)

    @Test
    fun withoutACameraThePickerAnswersOneRequestAtATime() {
        val activity = AppHost.start()
        val input = Input()
        assertTrue(choose(activity, input))
        // A second request while the first is still open is refused, so its callback is never
        // answered.
        assertFalse(choose(activity, Input()))
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The picker is started with request code 24; the camera permission request below uses 25.
        assertEquals(24, picker.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // the picker names the first file as the data too
        val picked = Intent(null, Uri.parse("content://files/1")).apply {
            // Both the data and the first clip item name files/1, yet the answer lists it once, so
            // the two sources are not simply added together.
            clipData = ClipData.newRawUri("", Uri.parse("content://files/1")).apply { addItem(ClipData.Item(Uri.parse("content://files/2"))) }
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        assertArrayEquals(arrayOf(Uri.parse("content://files/1"), Uri.parse("content://files/2")), input.value)

        val cancelled = Input()
        assertTrue(choose(activity, cancelled))
        // After the first answer, a new request is accepted again, and cancelling answers it with
        // null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.answered)
        assertNull(cancelled.value)
    }

    @Test
    fun withACameraTheChooserOffersAPhotoAfterThePermission() {
        // The camera feature is turned on before start so the client sees it when the input is
        // opened.
        shadowOf(AppHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val activity = AppHost.start()
        val input = Input()
        assertTrue(choose(activity, input))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(25, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)

        shadowOf(AppHost.app).grantPermissions(Manifest.permission.CAMERA)
        // The permission is granted in the shadow first, so any check the client makes after the
        // callback agrees with the result passed in.
        activity.onRequestPermissionsResult(25, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(24, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        @Suppress("DEPRECATION")
        val offered = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        val camera = offered.single { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Parcelable>(MediaStore.EXTRA_OUTPUT) as Uri
        // The camera is given a content URI from the app's FileProvider.
        assertEquals("com.mylendmark.www.fileprovider", photo.authority)

        // the camera answers with no data: the photo file is the upload
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        // The upload is a file: URI under getExternalFilesDir("images"), not the content URI that
        // was handed to the camera.
        val uploaded = input.value!!.single()
        assertEquals("file", uploaded.scheme)
        assertTrue(uploaded.path!!.startsWith(activity.getExternalFilesDir("images")!!.path))
    }
}
