/*
 * Converts the groups to cached rows stamped with the current time and upserts them into the local
 * group table; System.currentTimeMillis() is read separately inside the map, so the stamps can
 * differ by milliseconds.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import com.example.artzavod_gps_family_tracker.cache.toCached
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase

suspend fun cacheGroupList(context: Context, groups: List<GroupInfo>) {
    TrackingDatabase.getInstance(context).groupDao()
        .upsertAll(groups.map { it.toCached(System.currentTimeMillis()) })
}
