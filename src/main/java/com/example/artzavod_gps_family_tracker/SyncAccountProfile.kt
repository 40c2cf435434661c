/*
 * Fetches the profile for a token and, on success, saves the session, applies the server's
 * language and currency, and syncs the push token. On failure nothing changes.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.locale.AccountLocaleSync
import com.example.artzavod_gps_family_tracker.push.PushRegistrar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.syncAccountProfile(token: String) {
    val profileResult = withContext(Dispatchers.IO) { fetchProfile(token) }
    if (profileResult.isSuccess) {
        val profile = profileResult.getOrThrow()
        AuthPreferences.setSession(this, token, profile.id)
        val localeApplied = AccountLocaleSync.applyFromServer(
            this,
            profile.id,
            profile.appLanguage,
            profile.preferredCurrency,
        )
        PushRegistrar.syncToken(this)
        // Recreation runs last, so the session and push token are already stored when the activity
        // restarts in the new locale.
        if (localeApplied) {
            recreate()
        }
    }
}
