/*
 * Converts cached rows to the profile, group and member domain types and back. Reading a row drops
 * its updatedAtMillis stamp. Writing one needs the caller to supply that stamp, and for members
 * also the group id, so a round trip keeps every domain field but takes a fresh timestamp. Only
 * historyDays is changed on the way through, and every other field is copied as is.
 */
package com.example.artzavod_gps_family_tracker.cache

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.profile.UserProfile

/**
 * Maps the cached userId onto the profile's id, and leaves updatedAtMillis behind.
 */
fun CachedProfile.toDomain(): UserProfile =
    UserProfile(
        id = userId,
        name = name,
        email = email,
        phone = phone,
        phoneCountry = phoneCountry,
        avatarUrl = avatarUrl
    )

/**
 * The caller picks updatedAtMillis, so caching the same profile twice gives rows that differ only
 * in that stamp.
 */
fun UserProfile.toCached(updatedAtMillis: Long): CachedProfile =
    CachedProfile(
        userId = id,
        name = name,
        email = email,
        phone = phone,
        phoneCountry = phoneCountry,
        avatarUrl = avatarUrl,
        updatedAtMillis = updatedAtMillis
    )

/**
 * Clamps historyDays at zero on read, so a stored -3 comes out as 0, the same clamp that is
 * applied on write.
 */
fun CachedGroup.toDomain(): GroupInfo =
    GroupInfo(
        id = id,
        name = name,
        inviteCode = inviteCode,
        ownerId = ownerId,
        memberCount = memberCount,
        role = role,
        viewAllowed = viewAllowed,
        historyDays = historyDays.coerceAtLeast(0)
    )

/**
 * Clamps historyDays again on write, so this path never stores a negative value.
 */
fun GroupInfo.toCached(updatedAtMillis: Long): CachedGroup =
    CachedGroup(
        id = id,
        name = name,
        inviteCode = inviteCode,
        ownerId = ownerId,
        memberCount = memberCount,
        role = role,
        viewAllowed = viewAllowed,
        historyDays = historyDays.coerceAtLeast(0),
        updatedAtMillis = updatedAtMillis
    )

/**
 * Maps memberId to id, and leaves groupId and updatedAtMillis out of the result.
 */
fun CachedGroupMember.toDomain(): GroupMember =
    GroupMember(
        id = memberId,
        name = name,
        email = email,
        avatarUrl = avatarUrl,
        lastLatitude = lastLatitude,
        lastLongitude = lastLongitude,
        lastBatteryPercent = lastBatteryPercent,
        lastTimestampMillis = lastTimestampMillis,
        lastIsCharging = lastIsCharging,
        lastNetworkType = lastNetworkType,
        lastVpnActive = lastVpnActive,
        lastActivityType = lastActivityType,
        stepsToday = stepsToday,
        isOnline = isOnline,
        lastSeenAtMillis = lastSeenAtMillis
    )

/**
 * Takes groupId from the caller rather than from the member, so the same member can be written
 * once for each group.
 */
fun GroupMember.toCached(groupId: Long, updatedAtMillis: Long): CachedGroupMember =
    CachedGroupMember(
        groupId = groupId,
        memberId = id,
        name = name,
        email = email,
        avatarUrl = avatarUrl,
        lastLatitude = lastLatitude,
        lastLongitude = lastLongitude,
        lastBatteryPercent = lastBatteryPercent,
        lastTimestampMillis = lastTimestampMillis,
        updatedAtMillis = updatedAtMillis,
        lastIsCharging = lastIsCharging,
        lastNetworkType = lastNetworkType,
        lastVpnActive = lastVpnActive,
        lastActivityType = lastActivityType,
        stepsToday = stepsToday,
        isOnline = isOnline,
        lastSeenAtMillis = lastSeenAtMillis
    )
