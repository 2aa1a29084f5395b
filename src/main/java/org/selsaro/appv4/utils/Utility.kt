package org.selsaro.appv4.utils

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Helpers shared by the screens.
 */
object Utility {

    /**
     * A site URL as the JSON API answers it: "json=1" becomes the first query parameter, so
     * "https://h/komik/x/?page=2" reads "https://h/komik/x/?json=1&page=2" and everything from
     * "?json" on can be cut off again. A URL that already has it is returned unchanged.
     */
    fun selsaroToJson(url: String, context: Context? = null): String {
        if (url.contains("?json")) return url
        val cut = url.indexOf('?')
        return if (cut < 0) "$url?json=1" else url.substring(0, cut) + "?json=1&" + url.substring(cut + 1)
    }

    /**
     * A payload of the JSON API read as the given class; null when it isn't that JSON.
     */
    fun <T> jsonToSelsaro(json: String, cls: Class<T>): T? = try {
        Gson().fromJson(json, cls)
    } catch (e: Exception) {
        null
    }

    /**
     * The URL with its host swapped for the given one ("images.example" or
     * "https://images.example"); a URL without a host comes back unchanged.
     */
    fun replaceHost(url: String, host: String): String {
        val uri = Uri.parse(url)
        if (uri.authority.isNullOrEmpty() || host.isEmpty()) return url
        val target = Uri.parse(if (host.contains("://")) host else "${uri.scheme}://$host")
        return uri.buildUpon().scheme(target.scheme).encodedAuthority(target.encodedAuthority).build().toString()
    }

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
