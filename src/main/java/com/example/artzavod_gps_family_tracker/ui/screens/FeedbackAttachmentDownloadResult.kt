/*
 * Downloads a feedback attachment, looked up by its id alone, into the given file and returns the
 * repository's Result unchanged.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.feedback.FeedbackAttachmentDto
import com.example.artzavod_gps_family_tracker.feedback.FeedbackRepository

import java.io.File

internal suspend fun feedbackAttachmentDownloadResult(
    token: String,
    attachment: FeedbackAttachmentDto,
    dest: File
): Result<File> = FeedbackRepository.downloadAttachment(token, attachment.id, dest)
