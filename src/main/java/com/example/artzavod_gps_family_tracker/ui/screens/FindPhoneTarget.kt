/*
 * Pairs a group member with the id and name of its group.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupMember

data class FindPhoneTarget(
    val groupId: Long,
    val groupName: String,
    val member: GroupMember
)
