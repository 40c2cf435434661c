/*
 * Reads all group rows from the local database and maps each to GroupInfo; an empty table gives an
 * empty list.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import com.example.artzavod_gps_family_tracker.cache.toDomain
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase

internal fun readCachedGroups(context: Context): List<GroupInfo> {
    return TrackingDatabase.getInstance(context).groupDao().getAll().map { it.toDomain() }
}
