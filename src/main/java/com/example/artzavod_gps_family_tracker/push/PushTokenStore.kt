/*
 * Caches the last FCM token the backend accepted in private SharedPreferences, so
 * PushRegistrar.unregister can name it later.
 */
package com.example.artzavod_gps_family_tracker.push

import android.content.Context

object PushTokenStore {
    private const val PREFS = "push_prefs"
    private const val KEY_TOKEN = "fcm_token"

    fun getToken(context: Context): String? {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)
    }

    fun setToken(context: Context, token: String) {
        // apply commits asynchronously, so a read right after usually sees the in-memory value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply()
    }
}
