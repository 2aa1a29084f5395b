package org.selsaro.appv4.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.selsaro.appv4.database.model.ChapterReadData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Helpers shared by the screens.
 */
object Utility {

    /**
     * A site URL as the JSON API answers it: "json=1" becomes the first query parameter, so
     * "https://h/komik/x/?page=2" reads "https://h/komik/x/?json=1&page=2" and everything from
     * "?json" on can be cut off again. A URL that already has it is returned unchanged.
     */
    @Suppress("UNUSED_PARAMETER")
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

    /**
     * The "yyyy-MM-dd HH:mm:ss" stamp in epoch milliseconds; 0 when it can't be read.
     */
    fun getTimeMilliSec(stamp: String): Long = try {
        SimpleDateFormat(STAMP_PATTERN, Locale.getDefault()).parse(stamp)?.time ?: 0L
    } catch (e: Exception) {
        0L
    }

    fun imageListToString(list: List<String>): String = Gson().toJson(list)

    fun imageListToList(json: String): List<String> = try {
        Gson().fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type) ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * The read-chapter markers stored with a history row; empty for no or unreadable text.
     */
    fun penandaBacaHelperToObject(json: String): ChapterReadData = try {
        Gson().fromJson(json, ChapterReadData::class.java) ?: ChapterReadData(emptyList())
    } catch (e: Exception) {
        ChapterReadData(emptyList())
    }

    fun penandaBacaHelperToString(data: ChapterReadData): String = Gson().toJson(data)

    /**
     * Hands the first value to the observer, then stops observing.
     */
    fun <T> observeOnce(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<in T>) {
        liveData.observe(owner, object : Observer<T> {
            override fun onChanged(value: T) {
                liveData.removeObserver(this)
                observer.onChanged(value)
            }
        })
    }

    fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    val Int.dpToPx: Int
        @JvmName("intDpToPx")
        get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()

    fun getDpToPx(dp: Int): Int = dp.dpToPx

    fun dimenPx(view: View, @DimenRes id: Int): Int = view.resources.getDimensionPixelSize(id)

    @JvmName("viewDimenPx")
    fun View.dimenPx(@DimenRes id: Int): Int = dimenPx(this, id)

    fun setMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.setMargins(left, top, right, bottom)
            view.requestLayout()
        }
    }

    @JvmName("viewSetMargins")
    fun View.setMargins(left: Int, top: Int, right: Int, bottom: Int) = setMargins(this, left, top, right, bottom)

    @ColorInt
    fun getColorFromAttr(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }

    @JvmName("contextColorFromAttr")
    fun Context.getColorFromAttr(@AttrRes attr: Int): Int = getColorFromAttr(this, attr)

    /**
     * A click listener that ignores a second tap within half a second.
     */
    fun setOnClickTrampoline(view: View, block: () -> Unit) {
        var last = 0L
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (now - last >= 500) {
                last = now
                block()
            }
        }
    }

    @JvmName("viewSetOnClickTrampoline")
    fun View.setOnClickTrampoline(block: () -> Unit) = setOnClickTrampoline(this, block)

    fun setStatusBarColor(activity: Activity, @ColorInt color: Int) {
        activity.window.statusBarColor = color
    }

    @Suppress("DEPRECATION")
    fun clearLightStatusBar(activity: Activity) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    fun getNavigationBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * A dialog with a spinner, shown while a request runs; not cancellable.
     */
    fun setProgressDialog(context: Context): AlertDialog = AlertDialog.Builder(context)
        .setView(ProgressBar(context).apply { setPadding(0, dpToPx(24, context), 0, dpToPx(24, context)) })
        .setCancelable(false)
        .create()

    fun slideUp(view: View) {
        view.visibility = View.VISIBLE
        view.translationY = view.height.toFloat()
        view.animate().translationY(0f).setDuration(200).start()
    }

    fun slideDown(view: View) {
        view.animate().translationY(view.height.toFloat()).setDuration(200)
            .withEndAction { view.visibility = View.GONE }.start()
    }

    fun setTextViewToArialFont(textView: TextView, context: Context) {
        textView.typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }

    fun justify(textView: TextView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textView.justificationMode = android.text.Layout.JUSTIFICATION_MODE_INTER_WORD
        }
    }

    /**
     * Shows prefix and text cut to maxLines; a tap shows all of it, another tap cuts it again.
     */
    fun setExpandableText(textView: TextView, prefix: String, text: String, maxLines: Int) {
        textView.text = prefix + text
        textView.maxLines = maxLines
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.setOnClickListener {
            textView.maxLines = if (textView.maxLines == maxLines) Int.MAX_VALUE else maxLines
        }
    }

    fun calculateNoOfColumns(context: Context, columnWidthDp: Float): Int {
        val metrics = context.resources.displayMetrics
        return max(1, (metrics.widthPixels / metrics.density / columnWidthDp + 0.5f).toInt())
    }

    /**
     * The bitmap scaled down so that its longer side is at most maxSize.
     */
    fun scaleDownBitmap(bitmap: Bitmap, maxSize: Float, filter: Boolean): Bitmap {
        val ratio = minOf(maxSize / bitmap.width, maxSize / bitmap.height)
        if (ratio >= 1f) return bitmap
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).roundToInt(), (bitmap.height * ratio).roundToInt(), filter)
    }

    fun clearAll(preferences: SharedPreferences) {
        preferences.edit().clear().commit()
    }

    fun cancelNotification(context: Context, id: Int) {
        NotificationManagerCompat.from(context).cancel(id)
    }

    /**
     * Opens the app's page in the Play Store app, else in the browser; a full URI opens as given.
     */
    fun openAppRating(context: Context, packageName: String? = context.packageName) {
        val target = packageName ?: context.packageName
        if (target.contains("://")) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$target"))
                .setPackage("com.android.vending").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$target"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun appInstalledOrNot(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * The text of an asset: "<name>.json" for a bare name, else the file as named (the reader
     * page's scripts); empty when it can't be read.
     */
    fun loadJSONFromAssets(context: Context, name: String): String = try {
        val file = if (name.substringAfterLast('/').contains('.')) name else "$name.json"
        context.assets.open(file).use { it.readBytes().toString(Charsets.UTF_8) }
    } catch (e: Exception) {
        ""
    }

    /**
     * True on an emulator image. Read both as this property and as isEmulator().
     */
    @get:JvmName("emulator")
    val isEmulator: Boolean
        get() = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion") || Build.HARDWARE in listOf("goldfish", "ranchu")
                || Build.PRODUCT.startsWith("sdk")

    fun isEmulator(): Boolean = isEmulator
}
