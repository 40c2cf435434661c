/*
 * Keeps a place list state in step with the server for the selected group, fetching on the IO
 * dispatcher and publishing only the places the user may view.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.Place

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.loadPlacesPeriodically(
    selectedGroup: GroupInfo?,
    authToken: String,
    placesState: MutableState<List<Place>>
) {
    // With no group selected the list is cleared and no polling starts.
    val groupId = selectedGroup?.id ?: run {
        placesState.value = emptyList()
        return
    }
    if (authToken.isBlank()) {
        placesState.value = emptyList()
        return
    }
    // Refresh the visible places every 30 seconds while the scope is active
    while (isActive) {
        // Only the repository call runs on the IO dispatcher; the state write happens back in the
        // caller's context.
        val result = withContext(Dispatchers.IO) {
            GroupRepository.listPlaces(authToken, groupId)
        }
        result.onSuccess { placesState.value = it.filter { p -> p.viewAllowed } }
        // A failed request leaves any previously loaded places unchanged.
        result.onFailure { if (placesState.value.isEmpty()) placesState.value = emptyList() }
        delay(30_000L)
    }
}
