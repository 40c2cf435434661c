/*
 * Parsed help content; an empty topic list means no source could be loaded or parsed.
 */
package com.example.artzavod_gps_family_tracker.help

data class HelpDocument(
    val intro: String,
    val topics: List<HelpTopic>,
)
