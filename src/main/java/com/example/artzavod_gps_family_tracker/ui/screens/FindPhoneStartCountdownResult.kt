/*
 * Issues the same ringMember request as the send-now helper, using the target's group and member
 * ids.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupRepository

internal suspend fun findPhoneStartCountdownResult(
    authToken: String,
    current: FindPhoneTarget
): Result<String> {
    return GroupRepository.ringMember(authToken, current.groupId, current.member.id)
}
