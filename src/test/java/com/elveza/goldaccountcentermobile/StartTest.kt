package com.elveza.goldaccountcentermobile

import android.os.Looper
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsTheWebAppWithTheApi() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.mylendmark.www.firebaseinitprovider")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        val deadline = System.currentTimeMillis() + 10000
        while (webView.lastLoadedUrl == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(activity.getString(R.string.gac_url), webView.lastLoadedUrl)
        assertNotNull(webView.getJavascriptInterface("realGACMobile"))
        assertTrue(activity.webView.settings.userAgentString.endsWith(" GACMobile"))
    }
}
