/*
 * One member's notification toggle, with the name, email, avatar and presence shown beside it.
 */
package com.example.artzavod_gps_family_tracker.push

data class MemberNotificationPreference(
    val id: Long,
    val name: String,
    val email: String,
    val avatarUrl: String?,
    val enabled: Boolean,
    val online: Boolean = true
)
