/*
 * Passes the token and the group's id to the repository and returns its Result unchanged, so
 * callers decide how to handle failure.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.Place

internal suspend fun attachablePlacesResult(authToken: String, group: GroupInfo): Result<List<Place>> {
    return GroupRepository.listAttachablePlaces(authToken, group.id)
}
