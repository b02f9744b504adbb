/*
 * Displays a fixed error layout as its own activity. onCreate reads no extras and keeps no state,
 * so a restart shows the same screen.
 */
package com.elveza.goldaccountcentermobile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Started by GACWebViewClient when the web app can't be loaded; shows a static layout only.
 */
class ErrorScreen : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error_screen)
    }
}
