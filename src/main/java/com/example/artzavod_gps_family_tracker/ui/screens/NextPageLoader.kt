/*
 * Fetches the feedback list page whose number is held in the shared nextPage state, using the
 * stored auth token.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.feedback.FeedbackRepository

internal class NextPageLoader(
    private val authToken: String,
    private val nextPage: androidx.compose.runtime.MutableState<Int?>,
) {
    /**
     * nextPage must not be null when load runs, or the !! throws NullPointerException.
     */
    suspend fun load(): Result<com.example.artzavod_gps_family_tracker.feedback.FeedbackListPage> =
        FeedbackRepository.list(authToken, nextPage.value!!)
}
