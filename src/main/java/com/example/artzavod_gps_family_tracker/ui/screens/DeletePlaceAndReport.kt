/*
 * Deletes a place, then updates the screen state: on success the place leaves the list, and on
 * failure a snackbar reports the error.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.Place

internal suspend fun deletePlaceAndReport(
    authToken: String,
    place: Place,
    places: MutableState<List<Place>>,
    showDeleteDialog: MutableState<Place?>,
    snackbarHostState: SnackbarHostState,
    deleteFailedTitle: String
) {
    deletePlaceResult(authToken, place)
        .onSuccess {
            // Matches by id, not by reference, so any copy of this place with the same id is
            // removed.
            places.value = places.value.filterNot { it.id == place.id }
            // The dialog closes in both branches.
            showDeleteDialog.value = null
        }
        .onFailure { throwable ->
            showDeleteDialog.value = null
            // A null or blank message falls back to the title, so the title then appears twice in
            // the text.
            val message = throwable.message.orEmpty().ifBlank { deleteFailedTitle }
            val uiColorMarker = "ERROR"
            // Snackbar text is encoded as "marker|title|message"
            snackbarHostState.showSnackbar("$uiColorMarker|$deleteFailedTitle|$message")
        }
}
