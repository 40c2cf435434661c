/*
 * Lists the tracking-health problems that the notifier detects, labels, and uses to pick a
 * settings screen.
 */
package com.example.artzavod_gps_family_tracker.tracking

enum class PermissionIssueType {
    LOCATION_DENIED,
    APPROXIMATE_LOCATION_ONLY,
    BACKGROUND_LOCATION_DENIED,
    LOCATION_SERVICES_OFF,
    BATTERY_OPTIMIZATION_ON,
    BACKGROUND_RESTRICTED,
    POWER_SAVE_LIMITS_LOCATION,
    POST_NOTIFICATIONS_DENIED,
    ACTIVITY_RECOGNITION_DENIED,
    LOCATION_FIX_UNAVAILABLE,
}
