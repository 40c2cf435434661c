/*
 * Room entity for the profile table: one row per userId, replaced whole on upsert, with phone,
 * country and avatar nullable.
 */
package com.example.artzavod_gps_family_tracker.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "profile")
data class CachedProfile(
    @PrimaryKey val userId: Long,
    val name: String,
    val email: String,
    val phone: String?,
    val phoneCountry: String?,
    val avatarUrl: String?,
    val updatedAtMillis: Long
)
