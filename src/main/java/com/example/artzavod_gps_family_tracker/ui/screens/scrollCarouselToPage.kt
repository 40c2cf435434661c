/*
 * Animates a pager to the given page, suspending until the scroll animation finishes.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollCarouselToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
