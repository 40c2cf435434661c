/*
 * Hands back an already cached avatar bitmap unchanged, or null when none exists.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import androidx.compose.ui.graphics.ImageBitmap

private suspend fun cachedAvatarBitmap(
    cached: ImageBitmap?
): ImageBitmap? {
     return cached
}
