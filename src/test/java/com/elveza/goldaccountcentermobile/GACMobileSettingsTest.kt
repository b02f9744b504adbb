/*
 * Checks GACMobileSettings's token expiry rules directly on a SharedPreferences file, with no
 * activity. Each case saves token "abc" with an expiry, optionally after choosing an API version,
 * and reads it back; "" means the token was voided.
 */
package com.elveza.goldaccountcentermobile

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class GACMobileSettingsTest {
    private fun tokenWith(apiVersion: String?, expiry: String): String? {
        // Every call opens the same "test" preferences file, so each save replaces the token
        // stored by the case before it.
        val settings = GACMobileSettings(AppHost.app.getSharedPreferences("test", Context.MODE_PRIVATE))
        apiVersion?.let { settings.runAsApiVersion(it) }
        settings.saveToken("abc", expiry)
        return settings.getToken()
    }

    /**
     * An ISO-8601 UTC instant. For example, inMinutes(9) is nine minutes from now: inside version
     * 1's ten-minute margin, yet not expired for version 2.
     */
    private fun inMinutes(minutes: Long) = Instant.now().plus(Duration.ofMinutes(minutes)).toString()

    @Test
    fun tokenExpiryRules() {
        // version 1, also when none is set: void 10 minutes before expiry
        assertEquals("abc", tokenWith(null, inMinutes(11)))
        assertEquals("", tokenWith(null, inMinutes(9)))
        assertEquals("", tokenWith("1", inMinutes(9)))
        // other versions: void once expired
        assertEquals("abc", tokenWith("2", inMinutes(9)))
        assertEquals("", tokenWith("2", inMinutes(-1)))
        // no expiry, or one that does not parse
        assertEquals("", tokenWith("2", ""))
        assertEquals("", tokenWith("1", "tomorrow"))
    }
}
