/*
 * Three private suspend helpers fetch an avatar bitmap by delegating to loadAvatarBitmap with the
 * same context, request URL and optional auth token. They differ only in where the user id comes
 * from: the current user, a group member, or a history entry.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.graphics.Bitmap

import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.ui.components.loadAvatarBitmap

private suspend fun loadCurrentUserAvatar(context: Context, requestUrl: String, authToken: String?, currentUserId: Long?): Bitmap? {
    return loadAvatarBitmap(context, requestUrl, authToken, currentUserId)
}

/**
 * The id is read from the GroupMember here, so callers pass the whole member rather than its id.
 */
private suspend fun loadMemberAvatar(context: Context, requestUrl: String, authToken: String?, member: GroupMember): Bitmap? {
    return loadAvatarBitmap(context, requestUrl, authToken, member.id)
}

/**
 * A null history member id is forwarded unchanged; the shared loader decides what that yields.
 */
private suspend fun loadHistoryMemberAvatar(context: Context, requestUrl: String, authToken: String?, historyMemberId: Long?): Bitmap? {
    return loadAvatarBitmap(context, requestUrl, authToken, historyMemberId)
}
