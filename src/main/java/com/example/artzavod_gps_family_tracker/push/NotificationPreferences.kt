/*
 * The account's push notification settings as PushRepository reads and writes them: app-level
 * toggles, per-member toggles for battery, online and offline alerts, and per-place arrival and
 * departure toggles grouped by group. fcmConfigured is reported by the server and never sent.
 */
package com.example.artzavod_gps_family_tracker.push

data class NotificationPreferences(
    val appUpdate: Boolean = true,
    val feedbackReply: Boolean = true,
    val premium: Boolean = true,
    val batteryLowMembers: List<MemberNotificationPreference> = emptyList(),
    val onlineMembers: List<MemberNotificationPreference> = emptyList(),
    val offlineMembers: List<MemberNotificationPreference> = emptyList(),
    val placeGroups: List<PlaceNotificationGroup> = emptyList(),
    val fcmConfigured: Boolean = false
)
