/*
 * Wraps downloadOnce for deferred avatar loading, passing through the cache key, URL, scope, token
 * and the Compose states that report the download.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.CoroutineScope

private suspend fun downloadDeferred(context: Context, cacheKey: String?, requestUrl: String?, scope: CoroutineScope, lastHttpCode: MutableState<Int?>, contentLength: MutableState<Long?>, finalFileSize: MutableState<Long?>, loadError: MutableState<String?>, serverLength: MutableState<Long?>, serverMd5: MutableState<String?>, authToken: String?): ImageBitmap? {
    // Arguments go by position in downloadOnce's order, which differs from this function's own
    // parameter order, so keep them aligned when editing.
    return downloadOnce(context, cacheKey ?: return null, requestUrl ?: return null, scope, finalFileSize, lastHttpCode, contentLength, serverLength, serverMd5, authToken, loadError)
}
