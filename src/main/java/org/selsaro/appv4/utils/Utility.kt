package org.selsaro.appv4.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Helpers shared by the screens.
 */
object Utility {

    private const val STAMP_PATTERN = "yyyy-MM-dd HH:mm:ss"

    private fun elapsedSince(stamp: String, unit: TimeUnit): Long? {
        val date = try {
            SimpleDateFormat(STAMP_PATTERN, Locale.getDefault()).parse(stamp)
        } catch (e: Exception) {
            null
        } ?: return null
        return unit.convert(Date().time - date.time, TimeUnit.MILLISECONDS)
    }

    /**
     * Whole days from a "yyyy-MM-dd HH:mm:ss" stamp to now; null when the stamp can't be read.
     */
    fun getDifferentDays(stamp: String): Long? = elapsedSince(stamp, TimeUnit.DAYS)

    /**
     * Whole minutes from a "yyyy-MM-dd HH:mm:ss" stamp to now; null when the stamp can't be read.
     */
    fun getDifferentMinute(stamp: String): Long? = elapsedSince(stamp, TimeUnit.MINUTES)
}
