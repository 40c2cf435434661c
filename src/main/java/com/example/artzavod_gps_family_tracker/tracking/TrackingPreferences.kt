/*
 * Persists two flags in a private shared-preferences file: whether tracking is switched on and
 * whether the activity permission has already been requested. Both read false until they are
 * written, and writes go through apply, so they are asynchronous. Through this object the asked
 * flag can only be set and never cleared.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.content.Context

object TrackingPreferences {
    private const val PREFS_NAME = "tracking_prefs"
    private const val KEY_TRACKING_ENABLED = "tracking_enabled"
    private const val KEY_ACTIVITY_PERMISSION_ASKED = "activity_permission_asked"

    fun isTrackingEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_TRACKING_ENABLED, false)

    fun setTrackingEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_TRACKING_ENABLED, enabled)
            .apply()
    }

    fun wasActivityPermissionAsked(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACTIVITY_PERMISSION_ASKED, false)

    fun setActivityPermissionAsked(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACTIVITY_PERMISSION_ASKED, true)
            .apply()
    }
}
