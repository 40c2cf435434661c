/*
 * Chains the IO create call with applying its result, so one suspend call from the UI does the
 * network work off the main thread and then updates state on the main thread.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Creates group and applies result on main. */
internal suspend fun createGroupAndApply(
    authToken: String,
    nameTrim: String,
    viewModel: MainViewModel,
    context: Context,
    backendAvailable: Boolean,
    tokenValid: Boolean,
    scope: CoroutineScope,
    showCreateGroup: MutableState<Boolean>,
    createGroupFromGroupsList: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    showGroupsList: MutableState<Boolean>
) {
    val result = createGroupInBackground(authToken, nameTrim)
    // applyCreateGroupResult runs on Main only after the IO call has finished, so its Compose
    // state writes and view model updates happen on the UI thread.
    withContext(Dispatchers.Main) {
        applyCreateGroupResult(
            result, viewModel, authToken, backendAvailable, tokenValid, scope, context,
            showCreateGroup, createGroupFromGroupsList, showGroupPicker, showGroupsList
        )
    }
}
