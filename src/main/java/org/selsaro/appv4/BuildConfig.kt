package org.selsaro.appv4

/**
 * Build constants (Maven writes no BuildConfig): the store link's prefix and the app's package.
 */
object BuildConfig {
    const val APP_PACKAGE = "org.selsaro.appv4"
    const val ACTION_VIEW_URL = "https://play.google.com/store/apps/details?id="
}
