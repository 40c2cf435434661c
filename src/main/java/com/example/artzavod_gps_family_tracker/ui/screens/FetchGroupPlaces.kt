/*
 * Fetches the places of one group through the repository.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.Place

internal suspend fun fetchGroupPlaces(authToken: String, group: GroupInfo): List<Place> {
    // A failed Result gives an empty list, so one failing group adds no places instead of
    // throwing.
    return GroupRepository.listPlaces(authToken, group.id).getOrDefault(emptyList())
}
