/*
 * A place's id and name with member lists for arrivals and departures.
 */
package com.example.artzavod_gps_family_tracker.push

data class PlaceNotificationPlace(
    val id: Long,
    val name: String,
    val arrivedMembers: List<MemberNotificationPreference>,
    val leftMembers: List<MemberNotificationPreference>
)
