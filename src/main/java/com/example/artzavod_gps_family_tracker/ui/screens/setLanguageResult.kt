/*
 * Stores the chosen language on the user profile, sending only the option's tag and returning the
 * resulting profile.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.profile.UserProfile

suspend fun setLanguageResult(authToken: String, option: AppLanguage.Option): Result<UserProfile> =
    ProfileRepository.setLanguage(authToken, option.tag)
