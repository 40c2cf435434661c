/*
 * Chains the IO join call with applying its result, so one suspend call does the network work off
 * the main thread.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Joins group and applies result on main. */
internal suspend fun joinGroupAndApply(
    authToken: String,
    code: String,
    viewModel: MainViewModel,
    context: Context,
    backendAvailable: Boolean,
    tokenValid: Boolean,
    scope: CoroutineScope,
    showJoinGroup: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>
) {
    val result = joinGroupInBackground(authToken, code)
    // The result is applied on Main only after the IO call completes, so the dialog flags and view
    // model change on the UI thread.
    withContext(Dispatchers.Main) {
        applyJoinGroupResult(
            result, viewModel, authToken, backendAvailable, tokenValid, scope, context,
            showJoinGroup, showGroupPicker
        )
    }
}
