/*
 * Refetches a group's attachable places off the main thread and updates the attach-screen state
 * from the result.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.Place
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshAttachablePlaces(
    authToken: String,
    group: GroupInfo,
    isLoadingAttachable: MutableState<Boolean>,
    attachablePlaces: MutableState<List<Place>>,
    canAttachExisting: MutableState<Boolean>,
    showAttachPlaceScreen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    lockedTitle: String
) {
    val res = withContext(Dispatchers.IO) { GroupRepository.listAttachablePlaces(authToken, group.id) }
    // Cleared before the result is applied, so a failure also ends loading.
    isLoadingAttachable.value = false
    res.onSuccess {
        attachablePlaces.value = it
        canAttachExisting.value = it.isNotEmpty()
        // An empty list closes the attach screen; a non-empty one leaves its visibility as it was.
        if (it.isEmpty()) showAttachPlaceScreen.value = false
    }.onFailure { e ->
        attachablePlaces.value = emptyList()
        canAttachExisting.value = false
        showAttachPlaceScreen.value = false
        // Joins a prefix, the title and the error text with pipes; Failed stands in for a missing
        // message.
        snackbarHostState.showSnackbar("INFO|" + lockedTitle + "|" + (e.message ?: "Failed"))
    }
}
