/*
 * Lists groups for the given auth token by delegating to the group repository, returning its
 * Result unchanged.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository

internal suspend fun findPhoneGroupsResult(
    authToken: String
): Result<List<GroupInfo>> {
    return GroupRepository.listGroups(authToken)
}
