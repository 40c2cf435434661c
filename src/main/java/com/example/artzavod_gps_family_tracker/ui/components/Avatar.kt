/*
 * Shows a user's avatar as a circular picture or an initial letter, downloading the picture over
 * HTTP and caching it. UserAvatar resolves the URL against the API base, rewrites loopback hosts
 * when running on an emulator, and derives a cache key. A LaunchedEffect then checks a
 * process-wide memory map guarded by a mutex, then an MD5-named file under the app cache's avatars
 * folder, and only then downloads into a temp file that is renamed into place once it decodes.
 * AvatarWithPresenceDot picks at most one overlay and leaves the circle itself to AvatarContent.
 * clearAvatarCache and loadAvatarBitmap reuse the same key and file-naming rules outside Compose,
 * so all three must change together.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.network.AppUserAgent
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A non-null bitmap argument takes precedence over anything downloaded, because AvatarContent
 * checks it first. Bumping refreshKey restarts the load even when the URL and token are unchanged.
 */
@Composable
fun UserAvatar(
    name: String,
    size: Dp = 32.dp,
    avatarUrl: String? = null,
    authToken: String? = null,
    userId: Long? = null,
    showDebug: Boolean = false,
    refreshKey: Int = 0,
    bitmap: ImageBitmap? = null,
    isEnabled: Boolean = true,
    isOnline: Boolean = false,
    isLocked: Boolean = false
) {
    val context = LocalContext.current
    // A locked avatar counts as non-interactive even when enabled, which greys it and suppresses
    // the green presence dot.
    val isInteractive = isEnabled && !isLocked
    val grayscaleFilter = remember {
        ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
    }
    // Only the first non-space character is used, so " anna" gives "A"; a blank name gives "?".
    val initials = name.trim().firstOrNull()?.uppercase() ?: "?"
    val baseUrl = resolveApiBaseUrl()
    // A path starting with a slash is joined to the API base, so "/u/1.png" becomes base +
    // "/u/1.png"; absolute and null URLs pass through unchanged.
    val resolvedAvatarUrl = if (!avatarUrl.isNullOrBlank() && avatarUrl.startsWith("/")) {
        baseUrl + avatarUrl
    } else {
        avatarUrl
    }
    val requestUrl = resolvedAvatarUrl?.let { mapUrlForEmulator(it) }
    // The key, not the URL, names the cache entry, so one URL can map to separate entries for
    // different users.
    val cacheKey = requestUrl?.let { avatarCacheKey(it, userId, authToken) }
    // Each holder is keyed on the same values as the effect below, so a new URL, token or
    // refreshKey starts from fresh state instead of showing the previous image.
    val cachedBitmap = remember(avatarUrl, requestUrl, authToken, refreshKey) { mutableStateOf<ImageBitmap?>(null) }
    val avatarError = remember(avatarUrl, requestUrl, authToken, refreshKey) { mutableStateOf<String?>(null) }
    val debugHttpCode = remember(avatarUrl, requestUrl, authToken, refreshKey) { mutableStateOf<Int?>(null) }
    val debugContentLength = remember(avatarUrl, requestUrl, authToken, refreshKey) { mutableStateOf<Long?>(null) }
    val debugFileSize = remember(avatarUrl, requestUrl, authToken, refreshKey) { mutableStateOf<Long?>(null) }
    val debugServerLen = remember(avatarUrl, requestUrl, authToken, refreshKey) { mutableStateOf<Long?>(null) }
    val debugServerMd5 = remember(avatarUrl, requestUrl, authToken, refreshKey) { mutableStateOf<String?>(null) }

    LaunchedEffect(avatarUrl, requestUrl, authToken, refreshKey) {
        // Clearing first makes a restarted load show initials and debug dashes until this run
        // finishes.
        cachedBitmap.value = null
        avatarError.value = null
        debugHttpCode.value = null
        debugContentLength.value = null
        debugFileSize.value = null
        debugServerLen.value = null
        debugServerMd5.value = null
        // With nothing to fetch the state stays null and no error is recorded, so the debug line
        // reads loading rather than load_failed.
        if (requestUrl.isNullOrBlank()) return@LaunchedEffect
        if (cacheKey.isNullOrBlank()) return@LaunchedEffect
        // Disk and network work runs on the IO dispatcher, and each return@withContext ends the
        // lookup with that bitmap or null.
        val loaded = withContext<ImageBitmap?>(Dispatchers.IO) {
            // Serve from the in-memory cache when this key was already decoded.
            avatarDownloadMutex.withLock { avatarMemoryCache[cacheKey] }?.let { return@withContext it }
            val avatarsDir = File(context.cacheDir, "avatars")
            avatarsDir.mkdirs()
            // Hashing the key gives a fixed-length, filesystem-safe name whatever characters the
            // URL and token contain.
            val cacheFile = File(avatarsDir, "${md5String(cacheKey)}.img")
            // An empty file is treated as missing. A file that fails to decode falls through to a
            // fresh download, which replaces it.
            if (cacheFile.exists() && cacheFile.length() > 0L) {
                debugFileSize.value = cacheFile.length()
                BitmapFactory.decodeFile(cacheFile.absolutePath)?.asImageBitmap()?.let { diskBitmap ->
                    avatarDownloadMutex.withLock { avatarMemoryCache[cacheKey] = diskBitmap }
                    return@withContext diskBitmap
                }
            }
            try {
                // Downloading into a temporary file first keeps a partial or undecodable response
                // from replacing a good cached file.
                val tempFile = File.createTempFile("avatar_", ".tmp", avatarsDir)
                val connection = URL(requestUrl).openConnection() as HttpURLConnection
                connection.setRequestProperty("User-Agent", AppUserAgent.value)
                if (!authToken.isNullOrBlank()) {
                    connection.setRequestProperty("Authorization", "Bearer $authToken")
                }
                // Both timeouts are in milliseconds, so connecting and each read may wait up to 15
                // seconds before an IOException ends the load with null.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                try {
                    val code = connection.responseCode
                    debugHttpCode.value = code
                    // Any non-2xx status, such as 404, yields null, but the status code stays in
                    // debugHttpCode for the debug lines.
                    if (code !in 200..299) {
                        tempFile.delete()
                        return@withContext null
                    }
                    debugContentLength.value = connection.contentLengthLong
                    connection.inputStream.use { input ->
                        tempFile.outputStream().use { fileOut -> input.copyTo(fileOut) }
                    }
                } catch (e: IOException) {
                    // A failed download leaves no temp file behind in the avatars folder.
                    tempFile.delete()
                    throw e
                } finally {
                    // disconnect runs in finally, so the connection is released on the early
                    // return and on read errors too.
                    connection.disconnect()
                }
                debugFileSize.value = tempFile.length()
                // A body that BitmapFactory cannot decode ends the lookup with null, is deleted and
                // is never moved to the cache file name.
                val decoded = BitmapFactory.decodeFile(tempFile.absolutePath)?.asImageBitmap()
                    ?: return@withContext null.also { tempFile.delete() }
                // Deleting the old file first keeps the rename from depending on whether the
                // platform replaces an existing target.
                if (cacheFile.exists()) {
                    cacheFile.delete()
                }
                tempFile.renameTo(cacheFile)
                // The memory map is written only under the mutex because it is one plain map
                // shared by every avatar on screen.
                avatarDownloadMutex.withLock { avatarMemoryCache[cacheKey] = decoded }
                decoded
            } catch (e: IOException) {
                null
            }
        }
        // A null result becomes load_failed unless an error was already set; a success leaves
        // avatarError null.
        if (loaded == null && avatarError.value == null) {
            avatarError.value = "load_failed"
        }
        // Writing this state triggers recomposition, switching AvatarContent from initials to the
        // image.
        cachedBitmap.value = loaded
    }

    if (showDebug) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            AvatarWithPresenceDot(
                size = size,
                isLocked = isLocked,
                isOnline = isOnline,
                isInteractive = isInteractive,
                bitmap = bitmap,
                grayscaleFilter = grayscaleFilter,
                cachedBitmap = cachedBitmap,
                initials = initials,
            )
            // The debug state is success once a bitmap is held; otherwise it is the recorded
            // error, or loading while the effect is still running.
            val displayState = if (cachedBitmap.value != null) "success" else (avatarError.value ?: "loading")
            Text(
                text = "avatarUrl=${requestUrl ?: "-"} state=$displayState",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = "http=${debugHttpCode.value ?: "-"} len=${debugContentLength.value ?: "-"} file=${debugFileSize.value ?: "-"}",
                style = MaterialTheme.typography.bodySmall
            )
            // Only the first eight characters of the hash are printed.
            Text(
                text = "srv=${debugServerLen.value ?: "-"} md5=${debugServerMd5.value?.take(8) ?: "-"}",
                style = MaterialTheme.typography.bodySmall
            )
        }
    } else {
        AvatarWithPresenceDot(
            size = size,
            isLocked = isLocked,
            isOnline = isOnline,
            isInteractive = isInteractive,
            bitmap = bitmap,
            grayscaleFilter = grayscaleFilter,
            cachedBitmap = cachedBitmap,
            initials = initials,
        )
    }
}

/**
 * Renders the avatar circle without any presence dot.
 */
@Composable
private fun AvatarContent(
    bitmap: ImageBitmap?,
    isLocked: Boolean,
    isInteractive: Boolean,
    grayscaleFilter: ColorFilter?,
    size: Dp,
    cachedBitmap: MutableState<ImageBitmap?>,
    initials: String,
) {
    // An explicit bitmap wins, so any downloaded image stays hidden while a bitmap is passed in.
    val image = bitmap ?: cachedBitmap.value
    // Locked or disabled avatars are drawn desaturated through the shared grayscale filter.
    val colorFilter = if (isLocked || !isInteractive) grayscaleFilter else null
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = stringResource(R.string.avatar_cd),
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
            contentScale = ContentScale.Crop,
            colorFilter = colorFilter
        )
    } else {
        // Without an image, the initials sit on a primary circle, or on an outline-coloured circle
        // when not interactive.
        val container = if (isInteractive) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outline
        }
        Surface(shape = CircleShape, color = container) {
            Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
                Text(
                    text = initials,
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Fill colour of the online presence dot.
 */
private val PresenceOnlineDotColor = Color(0xFF22C55E)

/**
 * Fill colour of the lock badge, which is drawn with a white lock icon.
 */
private val PremiumLockBadgeColor = Color(0xFF9CA3AF)

/**
 * Single source of truth for avatar overlays.
 *
 * Priority:
 *  1. Locked and online -> lock badge
 *  2. Online and interactive -> green dot
 *  3. Otherwise -> plain avatar
 *
 * Only one badge slot exists so overlays can never stack.
 */
@Composable
private fun AvatarWithPresenceDot(
    size: Dp,
    isLocked: Boolean,
    isOnline: Boolean,
    isInteractive: Boolean,
    bitmap: ImageBitmap?,
    grayscaleFilter: ColorFilter?,
    cachedBitmap: MutableState<ImageBitmap?>,
    initials: String,
) {
    // The badge is 28% of the avatar clamped to 8–14 dp: 32 dp gives 8.96 dp, 48 dp gives 13.44
    // dp, and 64 dp gives 14 dp.
    val badgeSize = (size * 0.28f).coerceIn(8.dp, 14.dp)

    when {
        // UserAvatar always passes isInteractive false when locked, so a locked online user can
        // only reach this branch and never the green dot.
        isLocked && isOnline -> {
            // Lock badge on top (wins over green dot)
            Box(
                modifier = Modifier.size(size),
                contentAlignment = Alignment.TopStart
            ) {
                AvatarContent(bitmap, isLocked, isInteractive, grayscaleFilter, size, cachedBitmap, initials)
                // The badge sits in the bottom-end corner, and a surface-coloured ring separates
                // it from the image.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(badgeSize)
                        .background(PremiumLockBadgeColor, CircleShape)
                        .border(1.5.dp, MaterialTheme.colorScheme.surface, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is 55% of the badge, about 4.9 dp inside an 8.96 dp badge.
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = stringResource(R.string.premium_locked_cd),
                        modifier = Modifier.size(badgeSize * 0.55f),
                        tint = Color.White
                    )
                }
            }
        }
        // Online and locked is handled above; online but disabled falls through to the plain
        // avatar.
        isOnline && isInteractive -> {
            // Green presence dot
            Box(
                modifier = Modifier.size(size),
                contentAlignment = Alignment.TopStart
            ) {
                AvatarContent(bitmap, isLocked, isInteractive, grayscaleFilter, size, cachedBitmap, initials)
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(badgeSize)
                        .background(PresenceOnlineDotColor, CircleShape)
                        .border(1.5.dp, MaterialTheme.colorScheme.surface, CircleShape)
                )
            }
        }
        else -> {
            // Reached when offline, or when online but disabled without a lock; no overlay is
            // drawn.
            AvatarContent(bitmap, isLocked, isInteractive, grayscaleFilter, size, cachedBitmap, initials)
        }
    }
}

/**
 * Forces the next load to fetch again by dropping the disk file and the memory, metadata and
 * in-flight entries. Callers must pass the URL, token and user id the avatar was shown with, or
 * the computed key will not match.
 */
suspend fun clearAvatarCache(
    context: Context,
    avatarUrl: String?,
    authToken: String?,
    userId: Long?
) {
    if (avatarUrl.isNullOrBlank()) return
    // Uses the same resolution as UserAvatar, so the key matches the one the composable cached
    // under.
    val requestUrl = resolveAvatarRequestUrl(avatarUrl) ?: return
    val cacheKeyInput = avatarCacheKey(requestUrl, userId, authToken)
    val avatarsDir = File(context.cacheDir, "avatars")
    avatarsDir.mkdirs()
    val file = File(avatarsDir, "${md5String(cacheKeyInput)}.img")
    if (file.exists()) {
        file.delete()
    }
    // All three maps change together under the mutex the loader also takes, and any in-flight
    // download for this key is cancelled.
    avatarDownloadMutex.withLock {
        avatarMemoryCache.remove(cacheKeyInput)
        avatarMetaCache.remove(cacheKeyInput)
        avatarInFlight.remove(cacheKeyInput)?.cancel()
    }
}

/**
 * For example, "/a.png" becomes base + "/a.png", and then a localhost host is rewritten when on an
 * emulator; blank input gives null.
 */
fun resolveAvatarRequestUrl(avatarUrl: String?): String? {
    if (avatarUrl.isNullOrBlank()) return null
    val baseUrl = resolveApiBaseUrl()
    val resolved = if (avatarUrl.startsWith("/")) {
        baseUrl + avatarUrl
    } else {
        avatarUrl
    }
    return mapUrlForEmulator(resolved)
}

private fun avatarCacheKey(requestUrl: String, userId: Long?, authToken: String?): String {
    // The profile avatar endpoint serves the signed-in user's picture, so its key is scoped per user or token.
    if (!requestUrl.contains("/api/profile/avatar")) return requestUrl
    // A user id takes precedence over the token, giving keys like url|user=7 that do not change
    // when the token does.
    if (userId != null) return "$requestUrl|user=$userId"
    // Without a user id, the token becomes part of the key and, through md5String, part of the
    // file name.
    return "$requestUrl|token=${authToken ?: ""}"
}

/**
 * Returns a platform Bitmap for callers outside Compose. It reads and writes the same disk files
 * as UserAvatar but never touches the memory cache or the mutex.
 */
suspend fun loadAvatarBitmap(
    context: Context,
    requestUrl: String?,
    authToken: String?,
    userId: Long?
): Bitmap? {
    if (requestUrl.isNullOrBlank()) return null
    val cacheKey = avatarCacheKey(requestUrl, userId, authToken)
    val avatarsDir = File(context.cacheDir, "avatars")
    avatarsDir.mkdirs()
    val cacheFile = File(avatarsDir, "${md5String(cacheKey)}.img")
    if (cacheFile.exists() && cacheFile.length() > 0L) {
        val cachedBitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)
        if (cachedBitmap != null) {
            return cachedBitmap
        }
    }
    return try {
        val tempFile = File.createTempFile("avatar_", ".tmp", avatarsDir)
        (URL(requestUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Accept", "*/*")
            // Identity encoding is requested, but the stream is still unwrapped below if the
            // server compresses anyway.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Connection", "keep-alive")
            setRequestProperty("User-Agent", AppUserAgent.value)
            if (!authToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $authToken")
            }
            connectTimeout = 15000
            readTimeout = 15000
            doInput = true
            // Turning off useCaches bypasses any installed HTTP response cache, leaving the
            // avatars folder as the only cache.
            useCaches = false
        }.let { connection ->
            try {
                val code = connection.responseCode
                if (code !in 200..299) {
                    tempFile.delete()
                    return null
                }
                var input = connection.inputStream
                // Content-Encoding is lower-cased, so gzip and GZIP both select the decompressor;
                // any other value is copied raw.
                val encoding = connection.getHeaderField("Content-Encoding")?.lowercase()
                if (encoding == "gzip") {
                    input = GZIPInputStream(input)
                } else if (encoding == "deflate") {
                    input = InflaterInputStream(input)
                }
                // Closing the wrapping decompressor through use also closes the connection stream
                // beneath it.
                input.use { stream ->
                    tempFile.outputStream().use { fileOut ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = stream.read(buffer)
                            if (read == -1) break
                            fileOut.write(buffer, 0, read)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed download leaves no temp file behind in the avatars folder.
                tempFile.delete()
                throw e
            } finally {
                connection.disconnect()
            }
        }
        // As in UserAvatar, an undecodable download returns null, is deleted, and the existing
        // cache file is left untouched.
        val decodedBitmap = BitmapFactory.decodeFile(tempFile.absolutePath) ?: return null.also { tempFile.delete() }
        if (cacheFile.exists()) {
            cacheFile.delete()
        }
        tempFile.renameTo(cacheFile)
        decodedBitmap
    } catch (e: Exception) {
        null
    }
}

private fun resolveApiBaseUrl(): String {
    val base = "https://api.service.example"
    if (!isEmulator()) return base
    return try {
        val uri = URI(base)
        val host = uri.host ?: return base
        if (host == "localhost" || host == "127.0.0.1") {
            val scheme = uri.scheme
            // URI reports an absent port as -1, which defaults to 80 whatever the scheme.
            val port = if (uri.port > 0) uri.port else 80
            "$scheme://10.0.2.2:$port"
        } else {
            base
        }
    } catch (_: Exception) {
        base
    }
}

private fun mapUrlForEmulator(url: String): String {
    if (!isEmulator()) return url
    return try {
        val uri = URI(url)
        val host = uri.host ?: return url
        if (host == "localhost" || host == "127.0.0.1") {
            val port = if (uri.port > 0) uri.port else 80
            val path = uri.rawPath ?: ""
            val query = uri.rawQuery?.let { "?$it" } ?: ""
            "${uri.scheme}://10.0.2.2:$port$path$query"
        } else {
            url
        }
    } catch (_: Exception) {
        url
    }
}

/**
 * A match on any one Build field substring, compared case-insensitively, is enough to count as an
 * emulator.
 */
private fun isEmulator(): Boolean {
    val fingerprint = Build.FINGERPRINT
    val model = Build.MODEL
    val hardware = Build.HARDWARE
    val product = Build.PRODUCT
    return fingerprint.contains("generic", ignoreCase = true)
        || fingerprint.contains("emulator", ignoreCase = true)
        || model.contains("Emulator", ignoreCase = true)
        || model.contains("Android SDK built for", ignoreCase = true)
        || hardware.contains("ranchu", ignoreCase = true)
        || hardware.contains("goldfish", ignoreCase = true)
        || product.contains("sdk", ignoreCase = true)
}

/**
 * Produces the hex MD5 of a file's contents, read in 8 KB chunks; any failure, such as a missing
 * file, yields null through runCatching.
 */
internal fun md5File(file: File): String? = runCatching {
    val digest = MessageDigest.getInstance("MD5")
    FileInputStream(file).use { stream ->
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = stream.read(buffer)
            if (read == -1) break
            digest.update(buffer, 0, read)
        }
    }
    // %02x turns each signed byte into two lowercase hex digits, giving a 32-character string.
    digest.digest().joinToString("") { "%02x".format(it) }
}.getOrNull()

/**
 * Produces the cache file names; UTF-8 encoding keeps a name stable for non-ASCII keys.
 */
internal fun md5String(value: String): String {
    val digest = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
}

/**
 * Process-wide state shared by all avatars: this mutex guards the three plain maps below, which
 * are not thread-safe on their own.
 */
internal val avatarDownloadMutex = Mutex()
/**
 * Decoded bitmaps keyed by cache key; within this file, entries are removed only by
 * clearAvatarCache, so the map grows with each distinct avatar loaded.
 */
internal val avatarMemoryCache = mutableMapOf<String, ImageBitmap>()
/**
 * Pending downloads keyed by cache key; clearAvatarCache cancels and removes the one for its key.
 */
internal val avatarInFlight = mutableMapOf<String, Deferred<ImageBitmap?>>()
internal val avatarMetaCache = mutableMapOf<String, AvatarMeta>()
