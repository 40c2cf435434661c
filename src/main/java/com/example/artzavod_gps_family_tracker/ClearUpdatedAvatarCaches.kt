/*
 * Clears cached avatar data for a profile after an update, once for the previous avatar and once
 * for the new avatar URL, both under the same token and profile id.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.ui.components.clearAvatarCache

internal suspend fun clearUpdatedAvatarCaches(
    context: Context,
    previousAvatar: String?,
    authToken: String,
    updated: UserProfile
) {
    clearAvatarCache(context, previousAvatar, authToken, updated.id)
    clearAvatarCache(context, updated.avatarUrl, authToken, updated.id)
}
