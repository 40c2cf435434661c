/*
 * Room DAO for cached groups. It reads every row with the newest updatedAtMillis first, replaces
 * rows whose key already exists, and can empty the table.
 */
package com.example.artzavod_gps_family_tracker.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupDao {
    @Query("SELECT * FROM groups ORDER BY updatedAtMillis DESC")
    fun getAll(): List<CachedGroup>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(groups: List<CachedGroup>)

    @Query("DELETE FROM groups")
    fun clearAll()
}
