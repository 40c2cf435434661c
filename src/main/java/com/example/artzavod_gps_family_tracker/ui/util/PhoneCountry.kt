/*
 * Describes one selectable country and recomputes its flag emoji and picker label from iso and
 * name on every read.
 */
package com.example.artzavod_gps_family_tracker.ui.util

/** Country for phone prefix entry. */
data class PhoneCountry(
    val iso: String,
    val prefix: String,
    val name: String,
    val nationalLength: Int,
) {
    val flag: String
        get() = isoToFlagEmoji(iso)

    val selectedLabel: String
        get() = "$flag $name"
}
