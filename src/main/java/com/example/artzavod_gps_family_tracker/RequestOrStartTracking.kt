/*
 * Loads the profile on the IO dispatcher using the given token. On success it saves the session
 * and starts tracking. On failure it posts a sanitized error status.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.tracking.TrackingState
import com.example.artzavod_gps_family_tracker.ui.util.ErrorSanitizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.requestOrStartTracking(token: String) {
    val profileResult = withContext(Dispatchers.IO) { ProfileRepository.getProfile(token) }
    profileResult.getOrNull()?.let { profile ->
        AuthPreferences.setSession(this, token, profile.id)
        // Skips the start when tracking is already reported active.
        if (!TrackingState.state.value.isTracking) startTrackingService()
    }
    // Falls back to the default text when the error has no usable message.
    profileResult.exceptionOrNull()?.let { t ->
        TrackingState.setStatus(ErrorSanitizer.sanitize(t.message, "Failed to load profile"))
    }
}
