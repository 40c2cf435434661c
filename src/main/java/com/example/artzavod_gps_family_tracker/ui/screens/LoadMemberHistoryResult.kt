/*
 * Loads a member's track points for one date, passing the repository the epoch milliseconds of
 * local midnight in the device's default time zone.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import java.time.LocalDate
import java.time.ZoneId

internal suspend fun loadMemberHistoryResult(
    authToken: String,
    groupId: Long,
    memberId: Long,
    date: LocalDate
): Result<List<MemberTrackPoint>> {
    val startOfDay = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    return GroupRepository.loadMemberHistory(authToken, groupId, memberId, startOfDay)
}

/*
 * Passes its arguments unchanged to GroupRepository.loadMemberHistory and returns that Result as
 * is, so failures reach the caller as Result failures.
 */
internal suspend fun loadMemberHistoryResult(
    authToken: String,
    groupId: Long,
    memberId: Long,
    selectedMillis: Long,
): Result<List<MemberTrackPoint>> =
    GroupRepository.loadMemberHistory(authToken, groupId, memberId, selectedMillis)
