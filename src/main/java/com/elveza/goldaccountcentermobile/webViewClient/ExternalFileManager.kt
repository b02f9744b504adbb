/*
 * Decides how a link from the WebView is opened outside it. openAppActivity sends a HEAD request
 * to the URL on a worker thread. It then either hands the URI to another app through an
 * ACTION_VIEW intent, or downloads it with DownloadManager into the external cache and opens the
 * finished file through a FileProvider content URI. haveOSOpenUri and the failure snackbar post
 * their UI work to viewModelScope, which runs on the main thread.
 */
package com.elveza.goldaccountcentermobile.webViewClient

import android.app.DownloadManager
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elveza.goldaccountcentermobile.MainActivity
import com.elveza.goldaccountcentermobile.R
import com.elveza.goldaccountcentermobile.parseContentDisposition
import com.elveza.goldaccountcentermobile.parseContentTypeHeader
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.util.UUID

import kotlin.concurrent.thread

import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

class ExternalFileManager(
    internal val context: MainActivity,
    private val userAgent: String,
    private val downloadManager: DownloadManager
) :
    ViewModel() {
    private val httpClient = OkHttpClient()

    fun openAppActivity(url: Uri) {
        // The HEAD request blocks, so it runs on its own thread rather than the caller's.
        thread {
            try {
                val urlString = url.toString()
                val (theirContentType, fileName) = getContentTypeFromURL(urlString)
                // A generic binary type says nothing useful, so it is treated as a missing type
                // and the OS resolves the URI alone.
                val contentType = if (theirContentType == "application/octet-stream") {
                    null
                } else {
                    theirContentType
                }

                // HTML and unknown types go to an external viewer as the link itself; anything
                // else, e.g. application/pdf, is downloaded first.
                if (contentType == "text/html" || contentType.isNullOrBlank()) {
                    haveOSOpenUri(url, contentType)
                } else {
                    downloadAndOpenFile(url, contentType, fileName)
                }
            } catch (e: Exception) {
                // Any failure while probing or starting the download ends here.
                viewModelScope.launch {
                    Snackbar.make(
                        context.findViewById(R.id.webview_layout),
                        "No system app available to open link",
                        BaseTransientBottomBar.LENGTH_LONG
                    )
                        .show()
                }
            }
        }
    }

    /**
     * Fetches headers only, never the body; returns the MIME part of Content-Type and the file
     * name from Content-Disposition, either possibly null.
     */
    private fun getContentTypeFromURL(url: String) : Pair<String?, String?> {
        val req = Request.Builder().url(url).addHeader("User-Agent", userAgent).head().build()
        val res = httpClient.newCall(req).execute()
        val contentTypeHeader = res.header("Content-Type")
        val contentType = contentTypeHeader.parseContentTypeHeader()
        val contentDispositionHeader = res.header("Content-Disposition")
        val fileName = contentDispositionHeader.parseContentDisposition()
        return Pair(contentType.first, fileName)
    }

    internal fun haveOSOpenUri(url: Uri, mimeType: String?) {
        val newIntent = Intent(Intent.ACTION_VIEW)
        viewModelScope.launch {
            newIntent.setDataAndType(url, mimeType)
            // Grant temporary read permission to the content URI
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Without a matching activity startActivity would throw, so the user is told instead.
            if (newIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(newIntent)
            } else {
                Snackbar.make(
                    context.findViewById(R.id.webview_layout),
                    "No system app available to open link",
                    BaseTransientBottomBar.LENGTH_LONG
                )
                    .show()
            }
        }
    }

    private fun downloadAndOpenFile(url: Uri, mimeType: String?, name: String?) {
        // File(it).name keeps only the last path segment, so a header name a/b/report.pdf becomes
        // report.pdf; blank, . and .. are replaced by a random UUID plus the MimeTypeMap
        // extension, e.g. <uuid>.pdf.
        val fileName = name?.let { File(it).name }
            ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
            ?: "${UUID.randomUUID()}.${
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            }"

        val request = DownloadManager.Request(url)
        val destURI = Uri.fromFile(File(context.externalCacheDir, fileName))
        request.setDestinationUri(destURI).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDescription("Downloading $fileName")
        request.addRequestHeader("User-Agent", userAgent)
        val snackbar = Snackbar.make(
            context.findViewById(R.id.webview_layout),
            "Downloading $fileName",
            BaseTransientBottomBar.LENGTH_LONG
        )
        snackbar.show()

        // Runs on the main thread when the broadcast arrives; other apps get a content URI, since
        // a file URI into this app's cache cannot be shared.
        val receiver = DownloadReceiver {
            val fileToOpen = File(destURI.path!!)
            snackbar.dismiss()
            if (fileToOpen.exists()) {
                haveOSOpenUri(getContentURI(fileToOpen), mimeType)
            } else {
                Snackbar.make(
                    context.findViewById(R.id.webview_layout),
                    "An error occurred while downloading $fileName",
                    BaseTransientBottomBar.LENGTH_LONG
                )
                    .show()
            }
        }
        // Registering before enqueue means a fast completion cannot be missed; downloadId is set
        // right after.
        context.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        receiver.downloadId = downloadManager.enqueue(request)
    }

    // Provides a content URI for sharing the file
    internal fun getContentURI(file: File): Uri {
        // This authority must match the FileProvider declared for the app, or getUriForFile
        // throws.
        val uriString = context.getString(R.string.file_provider)
        return FileProvider.getUriForFile(context, uriString, file)
    }
}
