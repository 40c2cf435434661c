package com.example.artzavod_gps_family_tracker.billing

/** Лимиты тарифа. */
data class PlanLimits(
    val groups: Int,
    val membersPerGroup: Int,
    val placesPerGroup: Int,
    val historyDays: Int,
)
