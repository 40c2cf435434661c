/*
 * Immutable summary row for one feedback ticket, holding only a body preview and counts instead of
 * full messages.
 */
package com.example.artzavod_gps_family_tracker.feedback

data class FeedbackListItem(
    val id: Long,
    val category: String,
    val status: String,
    val bodyPreview: String,
    val createdAt: String?,
    val awaitsUserReply: Boolean,
    val hasAdminReply: Boolean,
    val messagesCount: Int,
    val attachmentsCount: Int,
)
