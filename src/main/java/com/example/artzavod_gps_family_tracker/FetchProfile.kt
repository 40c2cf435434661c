/*
 * Loads the profile for the token, passing the repository's Result through without handling
 * failure.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.profile.UserProfile

internal fun fetchProfile(token: String): Result<UserProfile> {
    return ProfileRepository.getProfile(token)
}
