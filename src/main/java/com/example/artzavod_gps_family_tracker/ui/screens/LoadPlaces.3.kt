/*
 * Gives the concurrent group loader its own scope, so the call returns only after every group's
 * fetch has finished.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.Place
import kotlinx.coroutines.coroutineScope

internal suspend fun loadPlaces(groups: List<GroupInfo>, authToken: String): List<Place> = coroutineScope {
    loadGroupPlaces(groups, authToken)
}
