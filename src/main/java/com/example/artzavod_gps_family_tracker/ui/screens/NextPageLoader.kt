/*
 * Fetches the feedback list page whose number is held in the shared nextPage state, using the
 * stored auth token.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.feedback.FeedbackListPage
import com.example.artzavod_gps_family_tracker.feedback.FeedbackRepository

internal class NextPageLoader(
    private val authToken: String,
    private val nextPage: MutableState<Int?>,
) {
    /**
     * nextPage must not be null when load runs, or the !! throws NullPointerException.
     */
    suspend fun load(): Result<FeedbackListPage> =
        FeedbackRepository.list(authToken, nextPage.value!!)
}
