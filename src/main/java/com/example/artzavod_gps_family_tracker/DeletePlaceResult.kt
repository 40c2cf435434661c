/*
 * Asks the repository to delete one saved place from a group, using the group's id and the place's
 * id.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.Place

/**
 * Execute delete place operation
 */
internal suspend fun deletePlaceResult(
    authToken: String,
    editGroup: GroupInfo,
    place: Place,
): Result<Result<Unit>> = runCatching {
    // Exceptions land in the outer Result and repository errors in the inner one.
    GroupRepository.deletePlace(authToken, editGroup.id, place.id)
}
