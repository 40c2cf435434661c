/*
 * Loads the user's notification preferences for a token, using the same call as the battery-low
 * preference loader.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.push.NotificationPreferences
import com.example.artzavod_gps_family_tracker.push.PushRepository

suspend fun fetchAppNotificationPreferences(token: String): Result<NotificationPreferences> =
    PushRepository.fetchPreferences(token)
