/*
 * Fetches notification preferences for the settings screen by passing the token straight to
 * PushRepository.fetchPreferences.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.push.PushRepository

internal suspend fun notificationsSettingsPreferences(token: String) = PushRepository.fetchPreferences(token)
