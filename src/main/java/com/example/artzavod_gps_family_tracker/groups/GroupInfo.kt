/*
 * Holds a group's identity, invite code, optional owner and member count, with role defaulting to
 * "member" and viewing allowed.
 */
package com.example.artzavod_gps_family_tracker.groups

data class GroupInfo(
    val id: Long,
    val name: String,
    val inviteCode: String,
    val ownerId: Long?,
    val memberCount: Int,
    val role: String = "member",
    val viewAllowed: Boolean = true,
    val historyDays: Int = 0
)
