/*
 * Lists one group's members, sending only the group's id with the auth token and returning the
 * repository's Result unchanged.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.GroupRepository

internal suspend fun findPhoneMembersResult(
    authToken: String,
    group: GroupInfo
): Result<List<GroupMember>> {
    return GroupRepository.listMembers(authToken, group.id)
}
