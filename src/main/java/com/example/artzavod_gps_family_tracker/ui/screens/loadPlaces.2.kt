/*
 * Fills Compose state with a group's attachable places, fetched on the IO dispatcher while a
 * loading flag is raised.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.Place
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadPlaces(
    group: GroupInfo?,
    authToken: String,
    isLoadingPlaces: MutableState<Boolean>,
    places: MutableState<List<Place>>
) {
    // With no group id or a blank token, the list is cleared without a request and the loading
    // flag is left untouched.
    if (group?.id == null || authToken.isBlank()) {
        places.value = emptyList()
        return
    }
    isLoadingPlaces.value = true
    try {
        withContext(Dispatchers.IO) {
            attachablePlacesResult(authToken, group)
        }.onSuccess { places.value = it }
            .onFailure { places.value = emptyList() }
    } catch (_: Exception) {
        places.value = emptyList()
    } finally {
        // Cleared in finally so an error never leaves the flag set.
        isLoadingPlaces.value = false
    }
}
