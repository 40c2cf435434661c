/*
 * One message in a ticket thread, marked by isAdmin, carrying its own attachments.
 */
package com.example.artzavod_gps_family_tracker.feedback

data class FeedbackReplyDto(
    val id: Long,
    val body: String,
    val createdAt: String?,
    val isAdmin: Boolean,
    val attachments: List<FeedbackAttachmentDto>,
)
