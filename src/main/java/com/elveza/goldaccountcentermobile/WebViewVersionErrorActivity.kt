/*
 * Shows a static error layout when MainActivity finds the WebView's Chrome version below
 * MIN_CHROME_VERSION.
 */
package com.elveza.goldaccountcentermobile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class WebViewVersionErrorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view_version_error)
    }
}
