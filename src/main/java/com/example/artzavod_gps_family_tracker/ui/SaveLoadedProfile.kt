/*
 * Stores a freshly loaded profile in the local database via upsert, stamping it with
 * System.currentTimeMillis(); applyLoadedProfile and refreshProfile call it on the IO dispatcher.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import com.example.artzavod_gps_family_tracker.cache.toCached
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase

internal fun saveLoadedProfile(context: Context, user: UserProfile) {
    TrackingDatabase.getInstance(context)
        .profileDao()
        .upsert(user.toCached(System.currentTimeMillis()))
}
