/*
 * Routes WebView file-chooser requests to a FileUploadManager and exposes two lambdas that pass
 * activity and permission results back to it. The activity must call onFileUploadCallback when the
 * chooser returns and onFileUploadPermission after the camera request, or the pending callback
 * stays set and later chooser requests are refused.
 */
package com.elveza.goldaccountcentermobile.webChromeClient

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.elveza.goldaccountcentermobile.MainActivity

class GACWebChromeClient(val context: MainActivity) : WebChromeClient() {

    private val fileUploadManager: FileUploadManager = FileUploadManager(context)

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Returning false tells the WebView no chooser opened, which happens while an earlier
        // request is still pending.
        return fileUploadManager.onShowFileChooser(filePathCallback)
    }

    /** Callback upon returning from file sharing intent */
    val onFileUploadCallback: (intent: Intent?, success: Boolean) -> Unit =
        { intent: Intent?, success: Boolean ->
            fileUploadManager.onFileUploadIntentReturn(intent, success)
        }

    /** Upon permission requests returned/error, continue file sharing */
    val onFileUploadPermission: (response: List<Pair<String, Int>>) -> Unit =
        { response: List<Pair<String, Int>> -> fileUploadManager.onCameraPermissionRequestReturn(response) }
}
