package org.selsaro.appv4.ui.home

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

/**
 * The application: one instance for the whole process.
 */
class MainApp : Application() {

    companion object {
        /**
         * Read both as this property and through getInstance().
         */
        @get:JvmName("app")
        lateinit var instance: MainApp
            private set

        fun getInstance(): MainApp = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * Applies the dark (true) or light theme to every screen.
     */
    fun setNightMode(isNightMode: Boolean) {
        AppCompatDelegate.setDefaultNightMode(
            if (isNightMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
    }
}
