/*
 * Cached member of one group, linked by groupId, holding the last reported location and device
 * status plus an updatedAtMillis cache stamp. The fields after that stamp default to null, and
 * isOnline defaults to true.
 */
package com.example.artzavod_gps_family_tracker.cache

import androidx.room.Entity

@Entity(tableName = "group_members", primaryKeys = ["groupId", "memberId"])
data class CachedGroupMember(
    val groupId: Long,
    val memberId: Long,
    val name: String,
    val email: String,
    val avatarUrl: String?,
    val lastLatitude: Double?,
    val lastLongitude: Double?,
    val lastBatteryPercent: Int?,
    val lastTimestampMillis: Long?,
    val updatedAtMillis: Long,
    val lastIsCharging: Boolean? = null,
    val lastNetworkType: String? = null,
    val lastVpnActive: Boolean? = null,
    val lastActivityType: String? = null,
    val stepsToday: Int? = null,
    val isOnline: Boolean = true,
    val lastSeenAtMillis: Long? = null
)
