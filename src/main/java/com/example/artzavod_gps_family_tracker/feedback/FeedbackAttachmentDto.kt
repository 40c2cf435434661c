/*
 * Data holder for one attachment: id, name, MIME, size and image flag.
 */
package com.example.artzavod_gps_family_tracker.feedback

data class FeedbackAttachmentDto(
    val id: Long,
    val originalName: String,
    val mime: String,
    val sizeBytes: Long,
    val isImage: Boolean
)
