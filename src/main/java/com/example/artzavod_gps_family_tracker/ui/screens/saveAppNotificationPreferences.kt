/*
 * Sends the next NotificationPreferences value for the token and returns the repository's result,
 * the same call the battery-low saver makes.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.push.NotificationPreferences
import com.example.artzavod_gps_family_tracker.push.PushRepository

suspend fun saveAppNotificationPreferences(
    token: String,
    next: NotificationPreferences
): Result<NotificationPreferences> =
    PushRepository.updatePreferences(token, next)
