/*
 * Loads the battery-low notification settings through the same repository call that the general
 * preference loader uses.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.push.NotificationPreferences
import com.example.artzavod_gps_family_tracker.push.PushRepository

suspend fun fetchBatteryLowNotificationPreferences(token: String): Result<NotificationPreferences> =
    PushRepository.fetchPreferences(token)
