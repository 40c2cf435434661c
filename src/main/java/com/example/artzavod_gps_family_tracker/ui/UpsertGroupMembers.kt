/*
 * Replaces one group's cached members in the tracking database with a fresh list, timestamped at
 * write time.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context

import com.example.artzavod_gps_family_tracker.cache.toCached
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase

internal suspend fun upsertGroupMembers(context: Context, groupId: Long, members: List<GroupMember>) {
    val db = TrackingDatabase.getInstance(context)
    // Clearing first removes members absent from the new list, and an empty list leaves the group
    // with none.
    db.groupMemberDao().clearGroup(groupId)
    db.groupMemberDao().upsertAll(members.map { it.toCached(groupId, System.currentTimeMillis()) })
}
