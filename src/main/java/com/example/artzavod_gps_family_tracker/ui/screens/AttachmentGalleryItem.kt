/*
 * Draws one feedback attachment as a clickable 72dp thumbnail with rounded corners inside a lazy
 * list. The attachment at index in items is loaded by its id through the shared Coil image loader.
 * A click passes images and the same index to the open-image callback.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.artzavod_gps_family_tracker.feedback.FeedbackAttachmentDto
import com.example.artzavod_gps_family_tracker.feedback.FeedbackRepository

class AttachmentGalleryItem(
    private val items: List<FeedbackAttachmentDto>,
    private val onOpenImage: (List<FeedbackAttachmentDto>, Int) -> Unit,
    private val images: List<FeedbackAttachmentDto>,
    private val imageLoader: ImageLoader,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The same index picks this thumbnail and sets the position passed along with images, so
        // both lists must be in the same order.
        val attachment = items[index]
        val ctx = LocalContext.current
        // The URL is built from the attachment id; crossfade fades from empty to the loaded image.
        val request = ImageRequest.Builder(ctx).data(FeedbackRepository.attachmentUrl(attachment.id)).crossfade(true).build()
        // Click handler is kept across recompositions while callback, image list and position stay the same
        val onClick = remember(onOpenImage, images, index) { OpenImageAction(onOpenImage, images, index) }
        // Crop fills the square by trimming the longer side; the original file name is the
        // accessibility description.
        AsyncImage(model = request, contentDescription = attachment.originalName, imageLoader = imageLoader, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick), contentScale = ContentScale.Crop)
    }
}
