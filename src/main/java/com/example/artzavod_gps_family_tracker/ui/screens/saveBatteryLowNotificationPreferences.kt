/*
 * Saves the battery-low settings by passing the next NotificationPreferences object to the same
 * update call that the general saver uses.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.push.NotificationPreferences
import com.example.artzavod_gps_family_tracker.push.PushRepository

suspend fun saveBatteryLowNotificationPreferences(
    token: String,
    next: NotificationPreferences
): Result<NotificationPreferences> =
    PushRepository.updatePreferences(token, next)
