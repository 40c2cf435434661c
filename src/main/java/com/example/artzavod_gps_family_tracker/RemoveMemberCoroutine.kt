/*
 * Runs the member removal on the IO dispatcher, then passes the nested result to the removal
 * handler on the Main dispatcher.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handle remove member as coroutine
 */
internal suspend fun removeMemberCoroutine(
    authToken: String,
    editGroup: GroupInfo,
    userId: Long,
    viewModel: MainViewModel,
    context: Context,
) {
    val result = withContext(Dispatchers.IO) {
        removeMemberResult(authToken, editGroup, userId)
    }
    // The handler is called only after the IO call has returned, and on the main thread.
    withContext(Dispatchers.Main) {
        handleRemoveMemberResult(viewModel, result, context, editGroup)
    }
}
