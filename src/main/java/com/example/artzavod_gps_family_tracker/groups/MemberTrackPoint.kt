/*
 * Carries one recorded position of a group member, with its time, battery level and optional
 * sensor and activity readings.
 */
package com.example.artzavod_gps_family_tracker.groups

/**
 * Only id, position, battery and timestamp must be passed; other readings default to null when not
 * supplied.
 */
data class MemberTrackPoint(
    val id: Long,
    val latitude: Double,
    val longitude: Double,
    val batteryPercent: Int?,
    val timestampMillis: Long,
    val accuracyMeters: Float? = null,
    val speedMps: Float? = null,
    val bearingDegrees: Float? = null,
    val satellitesUsed: Int? = null,
    val isMock: Boolean? = null,
    val fastSampling: Boolean? = null,
    val sleepSampling: Boolean? = null,
    val activityType: String? = null,
    val activityConfidence: Int? = null,
    val steps: Int? = null
)
