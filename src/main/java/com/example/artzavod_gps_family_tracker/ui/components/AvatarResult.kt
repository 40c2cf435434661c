/*
 * Produces an avatar bitmap by delegating to loadAvatar, which reports download details through
 * the passed Compose states.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * coroutineScope makes the call return only after every child coroutine finishes, and a failing
 * child cancels its siblings.
 */
private suspend fun avatarResult(cacheKey: String?, lastHttpCode: MutableState<Int?>, contentLength: MutableState<Long?>, finalFileSize: MutableState<Long?>, serverLength: MutableState<Long?>, serverMd5: MutableState<String?>, loadError: MutableState<String?>, context: Context, requestUrl: String?, authToken: String?): ImageBitmap? = coroutineScope {
    loadAvatar(cacheKey, lastHttpCode, contentLength, finalFileSize, serverLength, serverMd5, loadError, context, requestUrl, authToken)
}

/** Loads the avatar through UserAvatarResultLoader (memory, disk, then HTTP); null without a key or URL. */
private suspend fun CoroutineScope.loadAvatar(cacheKey: String?, lastHttpCode: MutableState<Int?>, contentLength: MutableState<Long?>, finalFileSize: MutableState<Long?>, serverLength: MutableState<Long?>, serverMd5: MutableState<String?>, loadError: MutableState<String?>, context: Context, requestUrl: String?, authToken: String?): ImageBitmap? {
    val key = cacheKey ?: return null
    val url = requestUrl ?: return null
    return UserAvatarResultLoader(key, lastHttpCode, contentLength, finalFileSize, serverLength, serverMd5, loadError, context, url, authToken).load(this)
}
