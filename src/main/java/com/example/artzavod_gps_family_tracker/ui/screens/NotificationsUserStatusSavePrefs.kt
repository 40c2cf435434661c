/*
 * Saves preferences from the user-status screen by forwarding token and next unchanged to
 * PushRepository.updatePreferences and returning its result.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.push.NotificationPreferences
import com.example.artzavod_gps_family_tracker.push.PushRepository

internal suspend fun notificationsUserStatusSavePrefs(
    token: String,
    next: NotificationPreferences,
) = PushRepository.updatePreferences(token, next)
