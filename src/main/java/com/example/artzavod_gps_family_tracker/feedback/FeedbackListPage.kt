/*
 * Holds one page of ticket summaries, an awaiting count and nullable neighbouring page numbers.
 */
package com.example.artzavod_gps_family_tracker.feedback

data class FeedbackListPage(
    val awaitingCount: Int,
    val items: List<FeedbackListItem>,
    val nextPage: Int?,
    val prevPage: Int?,
)
