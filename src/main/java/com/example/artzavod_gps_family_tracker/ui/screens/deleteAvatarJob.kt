/*
 * Runs avatar deletion on the IO dispatcher; on success it pushes the new profile, bumps the
 * avatar version and clears the local preview bitmap, and on failure it only reports a status
 * message.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.example.artzavod_gps_family_tracker.profile.UserProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAvatarJob(
    authToken: String,
    onProfileUpdated: (UserProfile) -> Unit,
    onStatusUpdate: (String) -> Unit,
    avatarVersion: MutableState<Int>,
    localAvatarBitmap: MutableState<ImageBitmap?>
) {
    withContext(Dispatchers.IO) { deleteAvatarCall(authToken) }
        .onSuccess { profile ->
            onProfileUpdated(profile)
            // Bumping the counter, for example from 3 to 4, gives observers of this state a new
            // value after each deletion.
            avatarVersion.value = avatarVersion.value + 1
            localAvatarBitmap.value = null
            onStatusUpdate("Avatar deleted")
        }
        .onFailure { error ->
            onStatusUpdate(error.message ?: "Delete failed")
        }
}
