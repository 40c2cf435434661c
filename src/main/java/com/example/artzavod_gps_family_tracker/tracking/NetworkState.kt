/*
 * Reports the current connection as a transport name plus a VPN flag, and whether the device is
 * plugged in. current reads the active network's capabilities; when that network is a VPN, it uses
 * a non-VPN network with internet instead, so the type names the link beneath the tunnel, and
 * transportOf maps the result to a TYPE_ string.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager

data class NetworkState(
    val type: String,
    val vpnActive: Boolean,
) {
    companion object {
        const val TYPE_WIFI = "wifi"
        const val TYPE_CELLULAR = "cellular"
        const val TYPE_ETHERNET = "ethernet"
        const val TYPE_OTHER = "other"
        const val TYPE_NONE = "none"

        /**
         * Returns null when the connectivity service is missing or a SecurityException is thrown,
         * and TYPE_NONE when there is no active network or it has no capabilities. Example: a VPN
         * over Wi-Fi yields NetworkState("wifi", true); if no other internet network is found, the
         * VPN's own capabilities are kept.
         */
        fun current(context: Context): NetworkState? {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return null
            return try {
                val active = manager.activeNetwork
                var caps = if (active == null) null else manager.getNetworkCapabilities(active)
                if (caps == null) {
                    return NetworkState(TYPE_NONE, vpnActive = false)
                }
                val vpnActive = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                if (vpnActive) {
                    // Report the underlying transport instead of the VPN itself.
                    caps = manager.allNetworks
                        .mapNotNull { manager.getNetworkCapabilities(it) }
                        .firstOrNull {
                            !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        }
                        ?: caps
                }
                NetworkState(transportOf(caps), vpnActive)
            } catch (e: SecurityException) {
                null
            }
        }

        /**
         * Checks Wi-Fi before cellular before ethernet, so capabilities carrying several
         * transports report the first match.
         */
        private fun transportOf(caps: NetworkCapabilities): String = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> TYPE_WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> TYPE_CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> TYPE_ETHERNET
            else -> TYPE_OTHER
        }

        /**
         * Reads the sticky battery broadcast without registering a receiver; null means no such
         * broadcast was available, and any non-zero plugged value counts as charging.
         */
        fun isCharging(context: Context): Boolean? {
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?: return null
            return intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        }
    }
}
