/*
 * Saves preferences from the places screen by forwarding token and next unchanged to
 * PushRepository.updatePreferences and returning whatever that call returns.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.push.NotificationPreferences
import com.example.artzavod_gps_family_tracker.push.PushRepository

internal suspend fun notificationsPlacesSavePrefs(token: String, next: NotificationPreferences) =
    PushRepository.updatePreferences(token, next)
