/*
 * Sends a group SOS via the repository and returns its result unchanged.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.groups.GroupRepository

internal suspend fun sendSosResult(authToken: String, groupId: Long): Result<String> =
    GroupRepository.sendSos(authToken, groupId)
