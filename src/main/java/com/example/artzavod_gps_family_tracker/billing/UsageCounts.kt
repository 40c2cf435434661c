package com.example.artzavod_gps_family_tracker.billing

/** Текущее потребление по осям. */
data class UsageCounts(
    val groups: Int,
    val members: Int,
    val places: Int,
)
