/*
 * Tells where a place edit began: group editing or the places screen.
 */
package com.example.artzavod_gps_family_tracker

enum class PlaceEditSource {
    FROM_GROUP_EDIT,
    FROM_PLACES_SCREEN,
}
