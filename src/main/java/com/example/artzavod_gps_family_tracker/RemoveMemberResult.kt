/*
 * Asks the repository to remove one user from the given group.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository

/**
 * Execute remove member operation
 */
internal suspend fun removeMemberResult(
    authToken: String,
    editGroup: GroupInfo,
    userId: Long,
): Result<Result<Unit>> = runCatching {
    // A throw becomes the outer failure, and a failure the repository reports stays in the inner
    // Result.
    GroupRepository.removeMember(authToken, editGroup.id, userId)
}
