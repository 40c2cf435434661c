/*
 * Holds the app's display name as one compile-time constant for shared use.
 */
package com.example.artzavod_gps_family_tracker

object AppConstants {
    const val APP_NAME = "GPS Family Tracker"
}
