/*
 * Delegates to compressAvatar, returning its bytes for the given image uri.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

internal suspend fun compressAvatarBytes(context: Context, uri: Uri): ByteArray {
    return compressAvatar(context, uri)
}

/**
 * Reads the picked file and re-encodes a picture as a JPEG of at most AVATAR_MAX_SIDE pixels a
 * side (the upload is always labelled image/jpeg). Bytes that do not decode as a picture are
 * returned as read, so the backend answers with its own "not a photo" message. Throws when the
 * file cannot be read.
 */
private fun compressAvatar(context: Context, uri: Uri): ByteArray {
    val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw FileNotFoundException(uri.toString())
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return raw
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= AVATAR_MAX_SIDE) sample *= 2
    val decoded = BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return raw
    val scale = AVATAR_MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
    val bitmap = if (scale < 1f) {
        Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
    } else {
        decoded
    }
    return ByteArrayOutputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        out.toByteArray()
    }
}

private const val AVATAR_MAX_SIDE = 1024
