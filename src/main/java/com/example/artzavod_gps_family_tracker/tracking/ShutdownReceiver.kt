/*
 * On device shutdown, uses the stored token to tell the presence service that this user is going
 * offline; without a token it does nothing.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.presence.PresenceRepository

class ShutdownReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_SHUTDOWN) return
        val token = AuthPreferences.getToken(context) ?: return
        val result = goAsync()
        // The network call runs on a worker thread (not allowed on the main thread). The pending
        // result is finished in the finally block, so the broadcast completes even if
        // markOffline throws; failures it reports are only logged.
        Thread {
            try {
                PresenceRepository.markOffline(token, "shutdown")
                    .onFailure {
                        Log.w(TAG, "Shutdown offline ping failed: ${it.message}")
                    }
            } finally {
                result.finish()
            }
        }.start()
    }

    companion object {
        private const val TAG = "ShutdownReceiver"
    }
}
