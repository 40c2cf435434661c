/*
 * Cached group row, where defaults fill in role, view permission and history days when they are
 * absent.
 */
package com.example.artzavod_gps_family_tracker.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "groups")
data class CachedGroup(
    @PrimaryKey val id: Long,
    val name: String,
    val inviteCode: String,
    val ownerId: Long?,
    val memberCount: Int,
    val role: String = "member",
    val viewAllowed: Boolean = true,
    val historyDays: Int = 0,
    val updatedAtMillis: Long
)
