/*
 * Applies a nested profile result to the view model: the outer Result tells whether the backend
 * answered, the inner whether the profile loaded. Success sets profile, session and locale and
 * caches the user; either failure falls back to the cached profile. The input is returned
 * unchanged.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.ui.util.ErrorSanitizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyLoadedProfile(
    result: Result<Result<UserProfile>>,
    model: MainViewModel,
    context: Context
): Result<Result<UserProfile>> {
    result.onSuccess { profileResult ->
        profileResult.onSuccess { user ->
            model.profile = user
            model.profileStatus = null
            AuthPreferences.setSession(context, model.authToken, user.id)
            model.applyAccountLocale(context, user)
            // Runs the database write on Dispatchers.IO rather than the caller's dispatcher.
            withContext(Dispatchers.IO) {
                saveLoadedProfile(context, user)
            }
        }.onFailure { error ->
            val cached = model.loadCachedProfile(context)
            if (cached != null) {
                model.profile = cached
                model.profileStatus = null
            } else {
                model.profileStatus = ErrorSanitizer.sanitize(error.message, "Failed to load profile")
            }
        }
    }.onFailure { error ->
        model.backendAvailable = false
        model.backendStatus = ErrorSanitizer.sanitize(error.message, "Backend unavailable")
        val cached = model.loadCachedProfile(context)
        if (cached != null) {
            model.profile = cached
            model.profileStatus = null
        } else {
            // Without a cached profile, the backend message becomes the profile status.
            model.profileStatus = model.backendStatus
        }
    }
    return result
}
