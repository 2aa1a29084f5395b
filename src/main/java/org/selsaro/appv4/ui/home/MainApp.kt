package org.selsaro.appv4.ui.home

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import com.androidnetworking.AndroidNetworking
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.firebase.FirebaseApp
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.selsaro.appv4.utils.PreferencesManager

/**
 * The application: one instance for the whole process. It sets up the app's HTTP client for
 * AndroidNetworking and Glide, Firebase from the app's own config values, WorkManager on demand,
 * and the saved day/night mode.
 */
class MainApp : Application(), Configuration.Provider {

    companion object {
        /**
         * Read both as this property and through getInstance().
         */
        @get:JvmName("app")
        lateinit var instance: MainApp
            private set

        fun getInstance(): MainApp = instance

        /**
         * The server setting: with the system property selsaro.server (e.g.
         * "http://127.0.0.1:8080") every request keeps its path and query but goes to that
         * address; unset, URLs are used as written.
         */
        fun serverUrl(url: String): String {
            val server = System.getProperty("selsaro.server")?.toHttpUrlOrNull() ?: return url
            val target = url.toHttpUrlOrNull() ?: return url
            return target.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build().toString()
        }

        val serverRedirect = Interceptor { chain ->
            val request = chain.request()
            val url = serverUrl(request.url.toString())
            chain.proceed(if (url == request.url.toString()) request else request.newBuilder().url(url).build())
        }

        val httpClient: OkHttpClient by lazy {
            OkHttpClient.Builder().addInterceptor(serverRedirect).addNetworkInterceptor(StethoInterceptor()).build()
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        AndroidNetworking.initialize(this, httpClient)
        FirebaseApp.initializeApp(this)
        setNightMode(PreferencesManager.init(this).isDayNightMode)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * Applies the dark (true) or light theme to every screen.
     */
    fun setNightMode(isNightMode: Boolean) {
        AppCompatDelegate.setDefaultNightMode(
            if (isNightMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
    }
}
