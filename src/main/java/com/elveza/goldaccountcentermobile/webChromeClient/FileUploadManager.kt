package com.elveza.goldaccountcentermobile.webChromeClient

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.elveza.goldaccountcentermobile.MainActivity
import com.elveza.goldaccountcentermobile.R
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Handles one WebView file-chooser request at a time; filePathCallback is non-null exactly while a
 * request is pending.
 */
class FileUploadManager(private val context: MainActivity) {

    private var currentPhotoPath: String? = null
    internal var filePathCallback: ValueCallback<Array<Uri>>? = null

    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?
    ): Boolean {

        // check if another share-from is happening
        if (this.filePathCallback != null) {
            // A request is already pending, so this one is refused and its callback is never
            // stored or invoked.
            return false
        }

        // store the callback parameter to be invoked later
        // when the share intent data has been collected
        this.filePathCallback = filePathCallback

        // launching intent to share data, either camera or file picker

        // if camera unavailable, or camera permissions not granted
        // start the file picker
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            startFilePickerIntent()
        } else {
            // check camera sharing permissions
            when {
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED -> {
                    // launch intent to share access to the camera and file picker
                    startCameraOrFilePickerIntent()
                }
                context.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> {
                    // ask the user again for camera permission
                    reAskCameraPermissions()
                }
                else -> {
                    // initial camera permission
                    requestCameraPermissions()
                }
            }
        }

        // Returning true means the stored callback will be answered later, through
        // onFileUploadIntentReturn or the Snackbar timeout.
        return true
    }

    fun onCameraPermissionRequestReturn(permissionResponse: List<Pair<String, Int>>) {
        if (permissionResponse.isNotEmpty()) {
            // The return inside this inline forEach exits the whole method, so the file picker
            // below is not also launched.
            permissionResponse.forEach {
                if (it.first == Manifest.permission.CAMERA && it.second == PackageManager.PERMISSION_GRANTED) {
                    // launch sharing intent with camera + file picker options
                    startCameraOrFilePickerIntent()
                    return
                }
            }
        }
        // if camera permissions not granted, just launch file picker intent as usual
        startFilePickerIntent()
    }

    /**
     * @param success Whether the user submitted the data or not
     * */
    fun onFileUploadIntentReturn(intent: Intent?, success: Boolean) {
        val clipData: ClipData? = intent?.clipData
        val data: Uri? = intent?.data
        val dataString: String? = intent?.dataString

        // A cancelled intent yields null (reported to the page as a cancel); a successful one with
        // nothing usable yields an empty array.
        val dataUris: List<Uri>? = if (success) {
            when {
                // Order matters: a single pick fills data alone, a multiple pick fills clipData (and
                // may fill data with one of its files), and a camera capture fills neither, so the
                // saved photo path is the last resort.
                data != null && clipData == null -> listOf(data)
                clipData != null -> {
                    // list of uris when multiple files provided
                    val uriData = ArrayList<Uri>()
                    for (i in 0 until clipData.itemCount) {
                        uriData.add(clipData.getItemAt(i).uri)
                    }
                    uriData
                }
                dataString != null -> listOf(Uri.parse(dataString))
                // currentPhotoPath is set whenever the camera option was offered, even if the user
                // then picked a file; the earlier branches take precedence.
                currentPhotoPath != null -> listOf(Uri.parse(currentPhotoPath))
                else -> emptyList()
            }
        }
        else {
            null
        }

        // Clearing the callback after this call lets the next onShowFileChooser pass its pending
        // check.
        filePathCallback?.onReceiveValue(dataUris?.toTypedArray())

        // always clear the share callback and photo path,
        // regardless of user submission or not
        filePathCallback = null
        currentPhotoPath = null
    }

    private fun reAskCameraPermissions() {

        // Read and written only inside posted blocks, so the Continue action and the timeout both
        // run on the main thread.
        var requestingPermissionsAgain = false

        val snackbar = Snackbar.make(
            context.findViewById<View>(R.id.webview_layout),
            "To upload by camera, please grant the camera permissions",
            BaseTransientBottomBar.LENGTH_INDEFINITE,
        ).setAction("Continue") {
            runOnMainThread {
                requestingPermissionsAgain = true
                requestCameraPermissions()
            }
        }
        snackbar.show()

        // dismiss Snackbar after 4 seconds; if permissions are not being requested again, treat as cancel
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                runOnMainThread {
                    if (!requestingPermissionsAgain) {
                        filePathCallback?.onReceiveValue(null)
                        filePathCallback = null
                    }
                    snackbar.dismiss()
                }
            }
        }, 4000)
    }

    private fun startCameraOrFilePickerIntent() {

        // camera intent
        val takePictureIntent: Intent? = getTakePictureIntent()

        // if camera error occurred for some unknown reason, start file picker instead
        if (takePictureIntent != null) {
            // file picker intent
            val filePickerIntent: Intent = getFilePickerIntent()
            val userChoosesUploadPathIntent: Intent =
                getUserChoosesUploadPathIntent(
                    arrayOf(filePickerIntent, takePictureIntent)
                )

            context.startActivityForResult(
                userChoosesUploadPathIntent,
                FILE_SELECT_INTENT_ID
            )
        } else {
            // camera error occurred
            // send out error message
            Snackbar.make(
                context.findViewById(R.id.webview_layout),
                "Camera error occurred",
                BaseTransientBottomBar.LENGTH_LONG
            ).show()

            // launch file picker intent instead after 0.5s delay
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    // Same thread hop as the timeout in reAskCameraPermissions; the 500 ms delay
                    // gives the error Snackbar time to show first.
                    context.webView.post {
                        startFilePickerIntent()
                    }
                }
            }, 500)
        }
    }

    internal fun startFilePickerIntent() {
        val filePickerIntent = getFilePickerIntent()

        context.startActivityForResult(
            filePickerIntent,
            FILE_SELECT_INTENT_ID
        )
    }

    private fun getUserChoosesUploadPathIntent(
        intentArray: Array<Intent>
    ): Intent {

        val fileSelectIntent = Intent(Intent.ACTION_GET_CONTENT)
        fileSelectIntent.addCategory(Intent.CATEGORY_OPENABLE)
        fileSelectIntent.type = "*/*"

        // combined intent
        val fileSelectionChooserIntent = Intent(Intent.ACTION_CHOOSER)
        fileSelectionChooserIntent.putExtra(Intent.EXTRA_INTENT, fileSelectIntent)
        fileSelectionChooserIntent.putExtra(
            Intent.EXTRA_TITLE,
            context.getString(R.string.file_uploader_title)
        )
        // The chooser's base intent is a plain single-file picker; the multi-select picker and the
        // camera intent are offered as extra entries.
        fileSelectionChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

        return fileSelectionChooserIntent
    }

    private fun getFilePickerIntent(): Intent {
        val filePickerIntent = Intent(Intent.ACTION_GET_CONTENT)
        filePickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
        filePickerIntent.type = "*/*"
        // Multiple selections come back as clipData, which onFileUploadIntentReturn reads.
        filePickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        return filePickerIntent
    }

    private fun getTakePictureIntent(): Intent? {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Create the file where the photo should go
        val photoFile: File? = try {
            createImageFile()
        } catch (ex: IOException) {
            // Error occurred while creating the File
            null
        }

        // Continue only if the File was successfully created
        return if (photoFile != null) {
            // The camera app writes to this content Uri; the authority string must match a
            // declared FileProvider, and a path the provider does not cover throws.
            val photoURI = FileProvider.getUriForFile(
                context,
                context.getString(R.string.file_provider),
                photoFile
            )
            // The "file:" prefix makes Uri.parse in onFileUploadIntentReturn produce a file-scheme
            // Uri pointing at the same file.
            currentPhotoPath = "file:" + photoFile.absolutePath
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            takePictureIntent
        } else {
            null
        }
    }

    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = Date().time.toString()
        // Can be null when external storage is unavailable; createTempFile then falls back to the
        // default temp directory.
        val storageDir: File? = context.getExternalFilesDir("images")
        storageDir?.mkdirs()
        // createTempFile adds random characters between prefix and suffix, so two captures in the
        // same millisecond still get distinct files.
        return File.createTempFile(
            "IMG_" + timeStamp + "_",
            ".jpg",
            storageDir
        )
    }

    internal fun requestCameraPermissions() {
        // ask user for permissions for camera
        ActivityCompat.requestPermissions(
            context,
            arrayOf(Manifest.permission.CAMERA),
            PERMISSIONS_REQUEST_CODE
        )
    }

    private fun runOnMainThread(action: () -> Unit) {
        context.webView.post {
            action()
        }
    }

    companion object {
        /**
         * Distinct from PERMISSIONS_REQUEST_CODE so activity results and permission results can be
         * told apart.
         */
        const val FILE_SELECT_INTENT_ID = 24

        /**
         * Made up code for initial camera permission popup
         */
        const val PERMISSIONS_REQUEST_CODE = 25
    }
}
