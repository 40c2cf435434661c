/*
 * Place loaders for the screens: one group's places (the Result as the repository gives it), the
 * places of several groups fetched together, and a group's attachable places written into
 * Compose state.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.Place
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import kotlin.Result

internal suspend fun loadPlaces(authToken: String, group: GroupInfo): Result<List<Place>> =
    GroupRepository.listPlaces(authToken, group.id)

/**
 * Gives the concurrent group loader its own scope, so the call returns only after every group's
 * fetch has finished.
 */
internal suspend fun loadPlaces(groups: List<GroupInfo>, authToken: String): List<Place> = coroutineScope {
    loadGroupPlaces(groups, authToken)
}

/**
 * Fills Compose state with a group's attachable places, fetched on the IO dispatcher while a
 * loading flag is raised.
 */
internal suspend fun loadPlaces(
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
