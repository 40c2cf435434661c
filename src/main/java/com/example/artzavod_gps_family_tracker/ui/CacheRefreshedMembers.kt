/*
 * Stores one group's freshly fetched members in the local database, with each row stamped with the
 * current time.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import com.example.artzavod_gps_family_tracker.cache.toCached
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase

suspend fun cacheRefreshedMembers(context: Context, groupId: Long, members: List<GroupMember>) {
    val db = TrackingDatabase.getInstance(context)
    // Replace the cached member list of the group
    db.groupMemberDao().clearGroup(groupId)
    db.groupMemberDao().upsertAll(
        members.map { it.toCached(groupId, System.currentTimeMillis()) },
    )
}
