/*
 * Reads up to ten most recent track points from the tracking database, passing the user id through
 * unchanged.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.tracking.storage.TrackPoint
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase

internal suspend fun latestTrackPoints(database: TrackingDatabase, userId: Long): List<TrackPoint> = 
    database.trackPointDao().getLatest(userId, 10)
