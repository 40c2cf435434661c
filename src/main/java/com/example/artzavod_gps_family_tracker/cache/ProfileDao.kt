/*
 * Room DAO for the profile cache. getProfile returns null when no row has that userId, upsert
 * overwrites by key, and clearAll empties the table.
 */
package com.example.artzavod_gps_family_tracker.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ProfileDao {
    @Query("SELECT * FROM profile WHERE userId = :userId")
    fun getProfile(userId: Long): CachedProfile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(profile: CachedProfile)

    @Query("DELETE FROM profile")
    fun clearAll()
}
