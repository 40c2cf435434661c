/*
 * Keeps an auth token so a caller can fetch a feedback list page from the repository, without a
 * page number, as a Result.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.feedback.FeedbackListPage
import com.example.artzavod_gps_family_tracker.feedback.FeedbackRepository

internal class FeedbackListLoader(
    private val authToken: String,
) {
    suspend fun load(): Result<FeedbackListPage> =
        FeedbackRepository.list(authToken)
}
