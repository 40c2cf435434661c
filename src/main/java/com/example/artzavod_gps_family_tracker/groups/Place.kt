/*
 * Describes a named place as a centre point with a radius in metres, linked to groups and to its
 * creator.
 */
package com.example.artzavod_gps_family_tracker.groups

data class Place(
    val id: Long,
    val groupId: Long,
    val groupIds: List<Long> = emptyList(),
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Int,
    val iconName: String,
    val createdBy: Long,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val viewAllowed: Boolean = true
)
