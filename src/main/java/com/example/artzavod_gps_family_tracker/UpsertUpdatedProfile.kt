/*
 * Saves an updated profile to the local tracking database, converting it to its cached form
 * stamped with the current time in milliseconds.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import com.example.artzavod_gps_family_tracker.cache.toCached
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase

internal suspend fun upsertUpdatedProfile(context: Context, updated: UserProfile) {
    TrackingDatabase.getInstance(context).profileDao().upsert(updated.toCached(System.currentTimeMillis()))
}
