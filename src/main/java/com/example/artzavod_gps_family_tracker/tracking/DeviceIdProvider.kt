/*
 * Returns a random UUID kept in private preferences. It is generated and saved on the first call,
 * so later calls return the same value.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.content.Context
import java.util.UUID

object DeviceIdProvider {

    private const val PREFS_NAME = "device_prefs"
    private const val KEY_DEVICE_ID = "device_id"

    fun getId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_DEVICE_ID, null)
        // A blank stored value counts as absent and is replaced.
        if (!stored.isNullOrBlank()) return stored

        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }
}
