/*
 * Fetches a group's places by passing the group's id to GroupRepository.listPlaces and returning
 * its Result unchanged.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.Place

import kotlin.Result

internal suspend fun loadPlaces(authToken: String, group: GroupInfo): Result<List<Place>> =
    GroupRepository.listPlaces(authToken, group.id)
