/*
 * Waits for DownloadManager's completion broadcast for one download id, runs the callback when it
 * matches, then unregisters itself.
 */
package com.elveza.goldaccountcentermobile.webViewClient

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DownloadReceiver(private val onDownload: () -> Unit) : BroadcastReceiver() {
    /** The id that DownloadManager.enqueue gave the download this receiver waits for. */
    @Volatile var downloadId = -1L

    override fun onReceive(context: Context?, intent: Intent?) {
        // Broadcasts for other downloads are skipped, as are any arriving before downloadId is
        // set.
        if (intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
        onDownload()
        context?.unregisterReceiver(this)
    }
}
