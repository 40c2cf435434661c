/*
 * Decodes all given bytes into a Bitmap, or null if undecodable.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal suspend fun decodeAvatarBitmap(bytes: ByteArray): Bitmap? {
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
