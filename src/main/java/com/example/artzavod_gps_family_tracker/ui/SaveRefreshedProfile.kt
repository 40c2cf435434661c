/*
 * Upserts a refreshed profile into the local database with the current time in milliseconds, the
 * same write saveLoadedProfile performs; refreshProfile calls it on the IO dispatcher.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import com.example.artzavod_gps_family_tracker.cache.toCached
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase

internal fun saveRefreshedProfile(context: Context, user: UserProfile) {
    TrackingDatabase.getInstance(context)
        .profileDao()
        .upsert(user.toCached(System.currentTimeMillis()))
}
