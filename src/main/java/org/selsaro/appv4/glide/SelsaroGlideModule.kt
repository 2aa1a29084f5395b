package org.selsaro.appv4.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import org.selsaro.appv4.ui.home.MainApp
import java.io.InputStream

/**
 * Glide fetches through the app's HTTP client, so images follow the server setting too. kapt
 * generates GlideApp from this module.
 */
@GlideModule
class SelsaroGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(MainApp.httpClient))
    }

    override fun isManifestParsingEnabled(): Boolean = false
}
