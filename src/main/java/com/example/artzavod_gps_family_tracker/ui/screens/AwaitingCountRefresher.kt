/*
 * Fetches the awaiting-feedback summary on the IO dispatcher and passes the resulting count to the
 * callback.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.feedback.FeedbackRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AwaitingCountRefresher(
    private val onAwaitingCountChanged: (Int) -> Unit,
    private val authToken: String,
) {
    suspend fun refresh() {
        // The callback runs after withContext returns, on the caller's dispatcher; on a failed
        // result it is not called, so the previous count stays.
        withContext(Dispatchers.IO) { FeedbackRepository.summary(authToken) }
            .onSuccess(onAwaitingCountChanged)
    }
}
