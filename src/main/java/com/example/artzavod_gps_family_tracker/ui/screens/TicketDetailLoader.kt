/*
 * Loads one ticket's detail from the repository, using the stored auth token and the id held by
 * the inbox detail page.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.feedback.FeedbackRepository
import com.example.artzavod_gps_family_tracker.feedback.FeedbackTicketDetail

internal class TicketDetailLoader(
    private val authToken: String,
    private val detailPage: InboxPage.Detail,
) {
    suspend fun load(): Result<FeedbackTicketDetail> =
        FeedbackRepository.show(authToken, detailPage.id)
}
