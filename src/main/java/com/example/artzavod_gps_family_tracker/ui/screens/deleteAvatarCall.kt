/*
 * Forwards an avatar-delete request with the auth token to ProfileRepository, returning its Result
 * carrying the updated profile.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.profile.UserProfile

internal suspend fun deleteAvatarCall(authToken: String): Result<UserProfile> =
    ProfileRepository.deleteAvatar(authToken)
