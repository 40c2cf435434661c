/*
 * Deletes a place on the IO dispatcher, then hands the nested outcome to handleDeletePlaceResult
 * on Main. That handler calls onSuccess only when both levels succeed.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handle delete place as coroutine
 */
internal suspend fun deletePlaceCoroutine(
    authToken: String,
    editGroup: GroupInfo,
    place: Place,
    viewModel: MainViewModel,
    context: Context,
    onSuccess: () -> Unit,
) {
    val result = withContext(Dispatchers.IO) {
        deletePlaceResult(authToken, editGroup, place)
    }
    // Runs only after the IO block returns, so onSuccess never fires before the deletion finishes.
    withContext(Dispatchers.Main) {
        handleDeletePlaceResult(result, viewModel, context, onSuccess)
    }
}
