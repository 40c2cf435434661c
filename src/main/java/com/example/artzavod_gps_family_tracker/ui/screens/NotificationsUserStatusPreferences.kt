/*
 * Fetches notification preferences for the user-status screen by passing the token straight to
 * PushRepository.fetchPreferences.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.push.PushRepository

internal suspend fun notificationsUserStatusPreferences(token: String) = PushRepository.fetchPreferences(token)
