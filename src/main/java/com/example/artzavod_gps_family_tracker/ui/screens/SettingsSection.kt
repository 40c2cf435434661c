/*
 * Enumerates the settings sections: the hub, the top-level sub-pages and four notification
 * sub-pages.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

enum class SettingsSection {
    Hub,
    BackgroundService,
    Permissions,
    Notifications,
    Language,
    Currency,
    NotificationsApp,
    NotificationsBatteryLow,
    NotificationsUserStatus,
    NotificationsPlaces,
}
