/*
 * Wraps an image-opening callback with its image list and position, so calling it with no
 * arguments opens that image.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.feedback.FeedbackAttachmentDto

internal class OpenImageAction(
    private val onOpenImage: (List<FeedbackAttachmentDto>, Int) -> Unit,
    private val images: List<FeedbackAttachmentDto>,
    private val index: Int,
) : (() -> Unit) {
    override operator fun invoke() = onOpenImage(images, index)
}
