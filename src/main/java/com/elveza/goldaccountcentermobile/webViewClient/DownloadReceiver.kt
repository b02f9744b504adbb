package com.elveza.goldaccountcentermobile.webViewClient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DownloadReceiver(private val onDownload: () -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        onDownload()
        context?.unregisterReceiver(this)
    }
}
