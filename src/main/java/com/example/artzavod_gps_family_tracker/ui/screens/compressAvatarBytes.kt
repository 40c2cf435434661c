/*
 * Delegates to compressAvatar, returning its bytes for the given image uri.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.net.Uri

private suspend fun compressAvatarBytes(context: Context, uri: Uri): ByteArray {
    return compressAvatar(context, uri)
}
