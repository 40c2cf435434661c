/*
 * Reads the stored members of the group with the given groupId and maps each row to a GroupMember;
 * no stored rows give an empty list.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import com.example.artzavod_gps_family_tracker.cache.toDomain
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase

internal fun readCachedMembers(context: Context, groupId: Long): List<GroupMember> {
    return TrackingDatabase.getInstance(context)
        .groupMemberDao()
        .getMembers(groupId)
        .map { it.toDomain() }
}
