/*
 * Loads places for several groups at once and merges them into one list.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.Place
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Starts one async fetch per group in the receiver scope; awaitAll keeps group order, and flatten
 * joins the lists, so groups with 2 and 3 places give 5.
 */
internal suspend fun CoroutineScope.loadGroupPlaces(groups: List<GroupInfo>, authToken: String): List<Place> {
    val responses = groups
        .map { group -> async { fetchGroupPlaces(authToken, group) } }
        .awaitAll()

    return responses.flatten()
}
