/*
 * Reads the picked image's bytes on the IO dispatcher, uploads them with the auth token, and only
 * after a successful upload decodes the same bytes for immediate local display. The outcome
 * reaches the caller through callbacks and the two MutableState holders. A read or upload failure
 * reports a status and stops, leaving both states untouched.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadAvatarFromPicker(
    onStatusUpdate: (String) -> Unit,
    context: Context,
    uri: Uri,
    authToken: String,
    onProfileUpdated: (UserProfile) -> Unit,
    localAvatarBitmap: MutableState<ImageBitmap?>,
    avatarVersion: MutableState<Int>,
) {
    val bytes = withContext(Dispatchers.IO) { runCatching { compressAvatarBytes(context, uri) }.getOrNull() }
    if (bytes == null) {
        onStatusUpdate("Failed to read image")
        return
    }
    val profileResult = withContext(Dispatchers.IO) {
        uploadAvatarCall(authToken, bytes)
    }
    // fold is inline, so the return in onFailure exits uploadAvatarFromPicker itself, skipping the
    // bitmap, profile callback and version bump.
    val profile = profileResult.fold(
        onSuccess = { it },
        onFailure = { e ->
            onStatusUpdate(e.message ?: "Upload failed")
            return
        },
    )

    val localBitmap = withContext(Dispatchers.IO) {
        decodeAvatarBitmap(bytes)
    }
    // If decoding returns null, the previous local bitmap stays, yet the profile and version still
    // update.
    if (localBitmap != null) {
        localAvatarBitmap.value = localBitmap.asImageBitmap()
    }
    onProfileUpdated(profile)
    // Bumping the counter, for example from 3 to 4, writes a new value to the observed state even
    // when the bitmap is unchanged.
    avatarVersion.value = avatarVersion.value + 1
    onStatusUpdate("Avatar updated")
}
