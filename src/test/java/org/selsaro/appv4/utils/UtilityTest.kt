/*
 * Checks the URL helpers in Utility and the request headers built by EndPoints.headerToken. The
 * helpers turn site URLs into JSON URLs without doubling the flag and swap only the host of a URL.
 * The header tests pick which stored token is sent and check when it is left out.
 */
package org.selsaro.appv4.utils

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.selsaro.appv4.global.EndPoints

@RunWith(RobolectricTestRunner::class)
class UtilityTest {

    @Test
    fun siteUrlsBecomeJsonUrlsOnce() {
        // With no query, "?json=1" is appended after the path.
        assertEquals("https://h.example/komik/x/?json=1", Utility.selsaroToJson("https://h.example/komik/x/"))
        val withQuery = Utility.selsaroToJson("https://h.example/pustaka/?orderby=title&page=2")
        // With an existing query, json=1 goes first and the original parameters follow after "&"
        // in their order.
        assertEquals("https://h.example/pustaka/?json=1&orderby=title&page=2", withQuery)
        // A second pass leaves the URL unchanged.
        assertEquals(withQuery, Utility.selsaroToJson(withQuery))
    }

    @Test
    fun replaceHostSwapsOnlyTheHost() {
        val cover = "https://old.example/img/cover/1.png?w=10"
        // A bare host keeps the https scheme, path and query.
        assertEquals("https://new.example/img/cover/1.png?w=10", Utility.replaceHost(cover, "new.example"))
        // A full origin with scheme and port replaces the old scheme and host together.
        assertEquals("http://127.0.0.1:8080/img/cover/1.png?w=10", Utility.replaceHost(cover, "http://127.0.0.1:8080"))
        // A string with no host comes back unchanged.
        assertEquals("cover.png", Utility.replaceHost("cover.png", "new.example"))
    }

    @Test
    fun headerTokenNamesTheMemberOnlyWhenAsked() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val pref = PreferencesManager.init(context)
        pref.altToken = "ALT:g-1002"
        assertEquals("ALT:g-1002", EndPoints.headerToken(context)[EndPoints.HEADER_TOKEN])
        pref.fcmToken = "fcm-budi"
        val headers = EndPoints.headerToken(context)
        // Once fcmToken is set, it takes priority over altToken.
        assertEquals("fcm-budi", headers[EndPoints.HEADER_TOKEN])
        assertEquals(context.packageName, headers[EndPoints.HEADER_APP])
        // Passing false leaves the token header out entirely.
        assertFalse(EndPoints.headerToken(context, false).containsKey(EndPoints.HEADER_TOKEN))
    }
}
