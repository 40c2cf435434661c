/*
 * Chains the IO create call with applying its result, so one suspend call from the UI does the
 * network work off the main thread and then updates state on the main thread.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.ui.MainViewModel

import kotlinx.coroutines.Dispatchers

/** Creates group and applies result on main. */
internal suspend fun createGroupAndApply(
    authToken: String,
    nameTrim: String,
    viewModel: MainViewModel,
    context: android.content.Context,
    backendAvailable: Boolean,
    tokenValid: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    showCreateGroup: androidx.compose.runtime.MutableState<Boolean>,
    createGroupFromGroupsList: androidx.compose.runtime.MutableState<Boolean>,
    showGroupPicker: androidx.compose.runtime.MutableState<Boolean>,
    showGroupsList: androidx.compose.runtime.MutableState<Boolean>
) {
    val result = createGroupInBackground(authToken, nameTrim)
    // applyCreateGroupResult runs on Main only after the IO call has finished, so its Compose
    // state writes and view model updates happen on the UI thread.
    kotlinx.coroutines.withContext(Dispatchers.Main) {
        applyCreateGroupResult(
            result, viewModel, authToken, backendAvailable, tokenValid, scope, context,
            showCreateGroup, createGroupFromGroupsList, showGroupPicker, showGroupsList
        )
    }
}
