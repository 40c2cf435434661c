/*
 * Passes its arguments unchanged to GroupRepository.loadMemberHistory and returns that Result as
 * is, so failures reach the caller as Result failures.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint

private suspend fun loadMemberHistoryResult(
    authToken: String,
    groupId: Long,
    memberId: Long,
    selectedMillis: Long,
): Result<List<MemberTrackPoint>> =
    GroupRepository.loadMemberHistory(authToken, groupId, memberId, selectedMillis)
