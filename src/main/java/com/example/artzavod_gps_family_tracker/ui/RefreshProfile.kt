/*
 * Applies a nested profile result to the view model: an outer failure means the backend was
 * unreachable, and an inner failure means the profile request failed. Either failure falls back to
 * the profile cached on disk and sets ok to false. Success publishes the profile, stores the
 * session, applies the account locale and caches the profile.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.ui.util.ErrorSanitizer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The argument is always returned as is, so the caller can still inspect it; ok is only ever set
 * to false here, never to true.
 */
suspend fun MainViewModel.refreshProfile(
    profileResult: Result<Result<UserProfile>>,
    context: Context,
    ok: Ref.BooleanRef,
): Result<Result<UserProfile>> {
    // Backend unreachable: fall back to the cached profile
    profileResult.exceptionOrNull()?.let { throwable ->
        backendAvailable = false
        backendStatus = ErrorSanitizer.sanitize(throwable.message, "Backend unavailable")
        val cachedProfile = loadCachedProfile(context)
        if (cachedProfile != null) {
            profile = cachedProfile
            profileStatus = null
        } else {
            // With no cached profile, the sanitized backend message set just above becomes the
            // profile status.
            profileStatus = backendStatus
        }
        ok.element = false
        return profileResult
    }

    // Profile request failed: fall back to the cached profile
    val user = profileResult.getOrThrow().getOrElse { throwable ->
        val cachedProfile = loadCachedProfile(context)
        if (cachedProfile != null) {
            profile = cachedProfile
            profileStatus = null
        } else {
            profileStatus = ErrorSanitizer.sanitize(throwable.message, "Failed to load profile")
        }
        ok.element = false
        return profileResult
    }

    profile = user
    profileStatus = null
    AuthPreferences.setSession(context, authToken, user.id)
    applyAccountLocale(context, user)
    withContext(Dispatchers.IO) { saveLoadedProfile(context, user) }
    return profileResult
}
