/*
 * Full view of one feedback ticket: its opening body and attachments, followed by every reply as a
 * FeedbackReplyDto.
 */
package com.example.artzavod_gps_family_tracker.feedback

data class FeedbackTicketDetail(
    val id: Long,
    val category: String,
    val status: String,
    val body: String,
    val createdAt: String?,
    val awaitsUserReply: Boolean,
    val hasAdminReply: Boolean,
    val messagesCount: Int,
    val attachments: List<FeedbackAttachmentDto>,
    val replies: List<FeedbackReplyDto>,
)
