/*
 * Closes a feedback ticket on the IO dispatcher, then reports the outcome through callbacks back
 * on the caller's context.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.feedback.FeedbackTicketDetail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun feedbackTicketDetailClose(
    authToken: String,
    ticket: FeedbackTicketDetail,
    closing: MutableState<Boolean>,
    onTicketUpdated: (FeedbackTicketDetail) -> Unit,
    onMessage: (String) -> Unit,
    context: Context
) {
    val result = withContext(Dispatchers.IO) {
        closeTicket(authToken, ticket)
    }
    // Cleared before either callback runs, so it resets on success and failure alike.
    closing.value = false
    result.onSuccess { closed ->
        onTicketUpdated(closed)
        onMessage(context.getString(R.string.feedback_closed))
    }.onFailure { err -> onMessage(err.message ?: "") }
}
