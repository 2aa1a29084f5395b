/*
 * Wraps the app's Glide requests for covers and reader pages. Each request has its own mix of size
 * override, disk caching and placeholder or error drawables. Every load goes straight into the
 * given ImageView, and the listener variants also report success or failure to the caller.
 * findImageType is separate: it picks an ImageType by comparing the leading bytes of a stream.
 */
package org.selsaro.appv4.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.hippo.unifile.UniFile
import java.io.InputStream

/**
 * The app's Glide loads.
 */
object ImageUtil {

    /**
     * These are getters, so every access builds a new drawable and no drawable instance is shared
     * between requests.
     */
    private val placeholder get() = ColorDrawable(Color.LTGRAY)
    private val fallback get() = ColorDrawable(Color.GRAY)

    fun fromUrl(context: Context, url: String?, imageView: ImageView) {
        Glide.with(context).load(url).placeholder(placeholder).error(fallback).into(imageView)
    }

    /**
     * Covers of stored rows: kept in the disk cache in full, so they show offline too.
     */
    fun fromUrlForLocal(context: Context, url: String?, imageView: ImageView) {
        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(placeholder)
            .error(fallback).into(imageView)
    }

    fun fromUrlWithFallback(context: Context, url: String?, imageView: ImageView) {
        // fallback covers a null url and error covers a failed load. No placeholder is set here.
        Glide.with(context).load(url).fallback(fallback).error(fallback).into(imageView)
    }

    /**
     * Loads at the source size and hands the drawable (null on failure) to onLoaded too.
     */
    fun fromUrlWithFallbackCache(
        context: Context,
        url: String,
        imageView: ImageView,
        sourceDimen: Pair<Int, Int>,
        onLoaded: (Drawable?) -> Unit
    ) {
        Glide.with(context).load(url).override(sourceDimen.first, sourceDimen.second)
            .diskCacheStrategy(DiskCacheStrategy.ALL).error(fallback)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    onLoaded(null)
                    // Returning false lets Glide still put the error drawable into the view.
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    onLoaded(resource)
                    // Returning false lets Glide set the drawable on the view as usual.
                    return false
                }
            }).into(imageView)
    }

    /**
     * A reader page from the server, at its full size.
     */
    fun toMangaPageRevision(context: Context, url: String, imageView: ImageView, listener: RequestListener<Drawable>) {
        // SIZE_ORIGINAL keeps Glide from scaling the page down to the view's size.
        Glide.with(context).load(url).override(Target.SIZE_ORIGINAL).listener(listener).into(imageView)
    }

    /**
     * A downloaded reader page.
     */
    fun toMangaPageWithFile(context: Context, file: UniFile, imageView: ImageView, listener: RequestListener<Drawable>) {
        // The file is already on the device, so no disk-cache copy is made.
        Glide.with(context).load(file.uri).override(Target.SIZE_ORIGINAL).diskCacheStrategy(DiskCacheStrategy.NONE)
            .listener(listener).into(imageView)
    }

    enum class ImageType(val mime: String) {
        JPG("image/jpeg"), PNG("image/png"), GIF("image/gif"), WEBP("image/webp")
    }

    /**
     * The image type from the first bytes of the stream; null when it is none of them.
     */
    fun findImageType(openStream: () -> InputStream): ImageType? = try {
        // Reads up to 12 bytes, enough for the furthest check at bytes 8..11. A shorter stream
        // leaves the remaining bytes at zero, so the longer checks fail and the result can fall
        // through to null.
        val bytes = openStream().use { stream -> ByteArray(12).also { stream.read(it) } }
        // Kotlin bytes are signed, so masking with 0xFF gives 0..255 and lets comparisons such as
        // 0xFF match.
        fun at(i: Int) = bytes[i].toInt() and 0xFF
        when {
            at(0) == 0xFF && at(1) == 0xD8 && at(2) == 0xFF -> ImageType.JPG
            at(0) == 0x89 && String(bytes, 1, 3) == "PNG" -> ImageType.PNG
            String(bytes, 0, 3) == "GIF" -> ImageType.GIF
            String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WEBP" -> ImageType.WEBP
            else -> null
        }
    } catch (e: Exception) {
        // Any failure to open or read the stream also gives null.
        null
    }
}
