/*
 * Checks PreferencesManager on Robolectric's shared preferences: a purchase switches the ad steps
 * off, upcomic records are counted per series, and stored values that fail to parse read back as
 * empty defaults instead of failing.
 */
package org.selsaro.appv4.utils

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.selsaro.appv4.database.ads.AdBanner
import org.selsaro.appv4.database.model.AdConfig
import org.selsaro.appv4.database.model.TooltipData

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {

    private val pref = PreferencesManager.init(ApplicationProvider.getApplicationContext())

    /**
     * This reads the raw upcomic JSON and pulls idseries-to-total pairs out with a regex, so it
     * relies on that key order with no spaces; an unset key gives an empty map.
     */
    private fun upcomicTotals(): Map<Int, Int> {
        val raw = pref.prefs.getString("pref_upcomics", "")
        return Regex("\"idseries\":(\\d+),\"total\":(\\d+)").findAll(raw!!)
            .associate { it.groupValues[1].toInt() to it.groupValues[2].toInt() }
    }

    @Test
    fun purchasedTurnsTheAdStepsOff() {
        pref.adConfig = AdConfig(banner = listOf("FAN"))
        // Before the purchase, this ad config yields an ADMOB banner step and a reader count of 3.
        assertEquals(AdBanner.ADMOB, pref.stepAdBanner)
        assertEquals(3, pref.adReaderCount)
        pref.purchased = true
        assertNull(pref.stepAdBanner)
        assertNull(pref.stepAdNative)
        assertNull(pref.stepAdInters)
        assertEquals(-1, pref.adReaderCount)
    }

    @Test
    fun upcomicsAreAddedUpdatedAndRemoved() {
        pref.addUpcomic(5, 100L)
        pref.addUpcomic(5, 200L)
        pref.addUpcomic(9, 300L)
        // Two adds for series 5 give a total of 2, and one add for series 9 gives 1.
        assertEquals(mapOf(5 to 2, 9 to 1), upcomicTotals())
        pref.removeUpcomic(5)
        // Removal drops the series entry entirely rather than decrementing it.
        assertEquals(mapOf(9 to 1), upcomicTotals())
    }

    @Test
    fun malformedStoredJsonReadsAsEmpty() {
        // commit writes synchronously, so the reads below see these values: broken JSON, an array
        // where an object is expected, a wrong field type, and plain text.
        pref.prefs.edit()
            .putString("pref_search_history", "{oops")
            .putString("pref_tooltip", "[1,2]")
            .putString("pref_genres", "{\"genres\": 3}")
            .putString("pref_ad_format", "not json")
            .commit()
        assertTrue(pref.searchHistory.isEmpty())
        assertEquals(TooltipData(), pref.tooltip)
        assertNull(pref.genres)
        assertEquals(AdConfig(), pref.adConfig)
    }
}
