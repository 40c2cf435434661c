/*
 * Wipes local account data: the owner's avatar cache, the profile, group and member tables, then
 * the avatars folder in the app cache.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase
import com.example.artzavod_gps_family_tracker.ui.components.clearAvatarCache
import java.io.File

internal suspend fun clearAllDataStorage(context: Context, model: MainViewModel) {
    val db = TrackingDatabase.getInstance(context)
    val ownerId = AuthPreferences.getUserId(context)
    val token = model.authToken
    if (ownerId != null) {
        // Must run before profileDao().clearAll(), since the stored profile supplies the avatar
        // URL; skipped when no user id is saved.
        db.profileDao().getProfile(ownerId)?.let { profile ->
            clearAvatarCache(context, profile.avatarUrl, token, ownerId)
        }
    }
    db.profileDao().clearAll()
    db.groupDao().clearAll()
    db.groupMemberDao().clearAll()
    val avatarsDir = File(context.cacheDir, "avatars")
    if (avatarsDir.exists()) {
        avatarsDir.deleteRecursively()
    }
}
