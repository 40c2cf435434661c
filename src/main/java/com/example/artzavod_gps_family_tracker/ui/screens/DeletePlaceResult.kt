/*
 * Deletes a place on the IO dispatcher and returns the repository's Result.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.Place
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deletePlaceResult(authToken: String, place: Place): Result<Unit> = withContext(Dispatchers.IO) {
    // The group is taken from place.groupId, so the place must carry its own group's id.
    GroupRepository.deletePlace(authToken, place.groupId, place.id, true)
}
