/*
 * Runs the place save on the IO dispatcher, then clears the loading flag and reports the outcome.
 * On success it calls the caller's callback, and on failure it shows a snackbar. The loading flag
 * is reset before either outcome is handled.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.Place
import com.yandex.mapkit.geometry.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Сохраняет место в IO-потоке, сбрасывает индикатор загрузки и при успехе или ошибке вызывает [onSaveClick] или показывает INFO Snackbar.
 */
internal suspend fun savePlaceAndNotify(
    place: Place?,
    authToken: String,
    primaryGroupId: Long,
    radiusMeters: Int,
    ids: List<Long>,
    sourceGroupId: Long?,
    nameState: MutableState<String>,
    pointState: MutableState<Point?>,
    isLoadingState: MutableState<Boolean>,
    onSaveClick: () -> Unit,
    snackbarHostState: SnackbarHostState,
    premiumTitle: String,
) {
    // Only the repository call runs on the IO dispatcher; the state write and the snackbar below
    // run back in the caller's context.
    val saveResult = withContext(Dispatchers.IO) {
        savePlaceResult(
            place, authToken, primaryGroupId, radiusMeters, ids, sourceGroupId,
            nameState, pointState,
        )
    }
    isLoadingState.value = false
    saveResult.onSuccess { savedPlace -> onSaveClick() }
    saveResult.onFailure { e ->
        val msg = e.message?.takeIf { it.isNotBlank() } ?: "Failed to save place"
        // Uses the same pipe-separated kind, title and text format as the other snackbar messages.
        snackbarHostState.showSnackbar("INFO|$premiumTitle|$msg")
    }
}
