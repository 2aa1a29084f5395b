/*
 * A single shared instance that asks the ConnectivityManager afresh on every call.
 * isNetworkAvailable looks only at the active network, while isVpnConnected looks at all networks
 * for a VPN transport.
 */
package org.selsaro.appv4.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Connectivity checks made before each request.
 */
class NetworkUtil private constructor() {

    companion object {
        /**
         * Read both as this property and through getInstance().
         */
        @get:JvmName("shared")
        val instance = NetworkUtil()

        /**
         * Returns the same object as instance. The getter's JvmName is "shared", so it doesn't
         * clash with this method on the JVM.
         */
        fun getInstance(): NetworkUtil = instance
    }

    private fun manager(context: Context) =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean = manager(context).activeNetworkInfo?.isConnected == true

    fun isVpnConnected(context: Context): Boolean {
        val manager = manager(context)
        // A network whose capabilities come back null counts as not being a VPN.
        return manager.allNetworks.any {
            manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }
}
