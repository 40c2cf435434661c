/*
 * Returns the feedback repository's summary for the given auth token.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.feedback.FeedbackRepository

internal suspend fun feedbackSummaryResult(authToken: String) =
    FeedbackRepository.summary(authToken)
