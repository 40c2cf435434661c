/*
 * Rings the target member in its group through the repository, returning the repository's Result
 * unchanged.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupRepository

internal suspend fun findPhoneSendNowResult(
    authToken: String,
    current: FindPhoneTarget
): Result<String> {
    return GroupRepository.ringMember(authToken, current.groupId, current.member.id)
}
