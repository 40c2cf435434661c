/*
 * Writes an address search outcome into shared state, ignoring callbacks whose request id no
 * longer matches the latest one, so stale answers never overwrite newer ones.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState
import com.yandex.mapkit.search.Response
import com.yandex.mapkit.search.Session

class AddressSearchListener internal constructor(
    private val requestId: Int,
    private val addressRequestIdState: MutableState<Int>,
    private val followAddressState: MutableState<String?>
) : Session.SearchListener {
    override fun onSearchResponse(response: Response) {
        if (requestId != addressRequestIdState.value) return
        // Takes the first result's name, with a fallback text when there is no result or no name.
        followAddressState.value = response.collection.children.firstOrNull()?.obj?.name
            ?: "Address not found"
    }

    override fun onSearchError(error: com.yandex.runtime.Error) {
        if (requestId != addressRequestIdState.value) return
        followAddressState.value = "Address error"
    }
}
