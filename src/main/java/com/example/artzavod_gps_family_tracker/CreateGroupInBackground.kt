/*
 * Wraps the repository's group creation in a coroutine on the IO dispatcher, so callers can await
 * it without blocking.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs createGroup on IO. The outer Result holds a thrown exception, the inner one the repository's own result.
 */
internal suspend fun createGroupInBackground(
    authToken: String,
    nameTrim: String
): Result<Result<GroupInfo>> = withContext(Dispatchers.IO) {
    // An exception from createGroup becomes a failed outer Result instead of propagating to the
    // caller.
    runCatching { GroupRepository.createGroup(authToken, nameTrim) }
}
