/*
 * Holds one group member's identity and role along with their last reported position, battery,
 * network, activity and step readings, each left null when absent, while isOnline and viewAllowed
 * default to true.
 */
package com.example.artzavod_gps_family_tracker.groups

data class GroupMember(
    val id: Long,
    val name: String,
    val email: String,
    val avatarUrl: String?,
    val role: String = "member",
    val lastLatitude: Double?,
    val lastLongitude: Double?,
    val lastBatteryPercent: Int?,
    val lastTimestampMillis: Long?,
    val lastIsCharging: Boolean? = null,
    val lastNetworkType: String? = null,
    val lastVpnActive: Boolean? = null,
    val lastActivityType: String? = null,
    val stepsToday: Int? = null,
    val isOnline: Boolean = true,
    val lastSeenAtMillis: Long? = null,
    val viewAllowed: Boolean = true
)
