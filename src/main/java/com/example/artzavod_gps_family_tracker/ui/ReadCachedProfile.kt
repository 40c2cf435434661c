/*
 * Looks up the stored profile row for userId and converts it to a UserProfile, returning null when
 * the database has no row for that id.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import com.example.artzavod_gps_family_tracker.cache.toDomain
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase

internal fun readCachedProfile(context: Context, userId: Long): UserProfile? {
    return TrackingDatabase.getInstance(context)
        .profileDao()
        .getProfile(userId)
        ?.toDomain()
}
