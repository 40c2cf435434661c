package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.feedback.FeedbackRepository
import com.example.artzavod_gps_family_tracker.feedback.FeedbackTicketDetail

/** Closes the ticket, returning its updated state. */
internal suspend fun closeTicket(
    authToken: String,
    ticket: FeedbackTicketDetail
): Result<FeedbackTicketDetail> = FeedbackRepository.close(authToken, ticket.id)
