/*
 * Forwards a token and invite code to GroupRepository and returns its Result unchanged.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupRepository

internal suspend fun checkInvite(
    authToken: String,
    code: String
): Result<Boolean> = GroupRepository.checkInviteCode(authToken, code)
