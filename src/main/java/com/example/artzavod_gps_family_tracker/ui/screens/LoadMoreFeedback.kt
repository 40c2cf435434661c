/*
 * Fetches the next feedback page off the main thread, then appends its items, stores the returned
 * page cursor and reports the awaiting count; failures only pass on a message.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.feedback.FeedbackListItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the next page of the feedback list and appends it. */
internal suspend fun loadMoreFeedback(
    authToken: String, nextPage: MutableState<Int?>,
    onAwaitingCountChanged: (Int) -> Unit,
    items: MutableState<List<FeedbackListItem>>, onMessage: (String) -> Unit
) {
    val result = withContext(Dispatchers.IO) { NextPageLoader(authToken, nextPage).load() }
    result.onSuccess {
        items.value = items.value + it.items; nextPage.value = it.nextPage
        onAwaitingCountChanged(it.awaitingCount)
    }
    // An exception without a message yields an empty string.
    result.onFailure { onMessage(it.message.orEmpty()) }
}
