/*
 * One help section from the topics array; shots holds only http or https URLs.
 */
package com.example.artzavod_gps_family_tracker.help

data class HelpTopic(
    val id: String,
    val title: String,
    val paragraphs: List<String>,
    /** URL скринов с сервера (поле shots в JSON). */
    val shots: List<String> = emptyList(),
)
