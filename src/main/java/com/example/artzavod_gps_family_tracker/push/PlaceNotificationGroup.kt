/*
 * Pairs a group's id and name with its list of places.
 */
package com.example.artzavod_gps_family_tracker.push

data class PlaceNotificationGroup(
    val id: Long,
    val name: String,
    val places: List<PlaceNotificationPlace>
)
