/*
 * Uploads avatar bytes with the auth token through ProfileRepository, always labelled image/jpeg,
 * returning the updated profile Result.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.profile.UserProfile

internal suspend fun uploadAvatarCall(authToken: String, avatarBytes: ByteArray): Result<UserProfile> =
    ProfileRepository.uploadAvatar(authToken, avatarBytes, "image/jpeg")
