/*
 * Loads an avatar image for Compose by trying three sources in order: shared in-memory maps, a
 * file in the app cache directory, and finally an HTTP GET. load holds avatarDownloadMutex while
 * it reads the memory and in-flight maps, so concurrent callers for one key share a single
 * Deferred. downloadOnce does the disk and network work and writes diagnostics (HTTP code,
 * lengths, server MD5, an error tag) into MutableState holders the caller supplies. Downloaded
 * bytes go to a temp file and are checked against the server headers, decoded, then renamed into
 * the cache file. Their metadata is stored so later memory hits can restore the same diagnostics.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.artzavod_gps_family_tracker.network.AppUserAgent
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The MutableState parameters are output slots, not inputs. Both methods overwrite them as a load
 * proceeds, so an observer sees the latest attempt's HTTP code, sizes, MD5 and error tag.
 */
internal class UserAvatarResultLoader(
    private val cacheKey: String,
    private val lastHttpCode: MutableState<Int?>,
    private val contentLength: MutableState<Long?>,
    private val finalFileSize: MutableState<Long?>,
    private val serverLength: MutableState<Long?>,
    private val serverMd5: MutableState<String?>,
    private val loadError: MutableState<String?>,
    private val context: Context,
    private val requestUrl: String,
    private val authToken: String?
) {
    /**
     * Returns null on any failure and leaves the reason in loadError. A non-2xx response returns
     * null without setting an error tag.
     */
    suspend fun load(scope: CoroutineScope): ImageBitmap? {
        val key = cacheKey
        // Only the lookup and registration run under the lock. The network wait happens later,
        // outside it, so other keys are never blocked by a slow download.
        val deferred: Deferred<ImageBitmap?> = avatarDownloadMutex.withLock {
            val memory = avatarMemoryCache[key]
            if (memory != null) {
                // A memory hit replays the diagnostics stored with the bitmap, so the UI shows the
                // same values as when the bitmap was first fetched.
                memory.let {
                    val meta = avatarMetaCache[key]
                    if (meta != null) {
                        lastHttpCode.value = meta.http
                        contentLength.value = meta.len
                        finalFileSize.value = meta.file
                        serverLength.value = meta.serverLen
                        serverMd5.value = meta.serverMd5
                    }
                }
                loadError.value = null
                // Wraps the cached bitmap in an already-computed Deferred so all three branches
                // yield the same type, and the await below returns at once.
                scope.async { memory }
            } else {
                // A download already running for this key is shared instead of starting another one
                val inFlight = avatarInFlight[key]
                if (inFlight != null) {
                    inFlight
                } else {
                    // The download is registered before the lock is released, so a second caller
                    // arriving meanwhile finds it in avatarInFlight.
                    val loadDeferred = scope.async {
                        downloadOnce(
                            context = context,
                            cacheKey = key,
                            url = requestUrl,
                            scope = scope,
                            finalFileSize = finalFileSize,
                            lastHttpCode = lastHttpCode,
                            contentLength = contentLength,
                            serverLength = serverLength,
                            serverMd5 = serverMd5,
                            authToken = authToken,
                            loadError = loadError
                        )
                    }
                    avatarInFlight.put(key, loadDeferred)
                    loadDeferred
                }
            }
        }

        // Every caller sharing this Deferred runs the following block after it completes, so the
        // in-flight entry is cleared and a successful bitmap is stored in memory. A download
        // cancelled with the scope that started it is cleared too, so the next load starts afresh.
        val bitmap = try {
            deferred.await()
        } catch (e: CancellationException) {
            if (deferred.isCancelled) {
                withContext(NonCancellable) { avatarDownloadMutex.withLock { avatarInFlight.remove(key, deferred) } }
            }
            throw e
        }
        avatarDownloadMutex.withLock {
            avatarInFlight.remove(key)
            if (bitmap != null) {
                avatarMemoryCache.put(key, bitmap)
            }
        }
        return bitmap
    }
}

internal suspend fun downloadOnce(
    context: Context,
    cacheKey: String,
    url: String,
    scope: CoroutineScope,
    finalFileSize: MutableState<Long?>,
    lastHttpCode: MutableState<Int?>,
    contentLength: MutableState<Long?>,
    serverLength: MutableState<Long?>,
    serverMd5: MutableState<String?>,
    authToken: String?,
    loadError: MutableState<String?>
): ImageBitmap? {
    return try {
        var readBytes = 0L
        val dir = File(context.cacheDir, "avatars").apply { mkdirs() }
        // The file name comes from md5String of the cache key, not the URL, so the same key
        // always maps to the same file.
        val outFile = File(dir, md5String(cacheKey) + ".img")

        // Disk hit: no request is made, so the HTTP code is reported as 200 and the content
        // length as the file length. The server length and MD5 keep whatever values they
        // already held.
        if (outFile.exists() && outFile.length() > 0L) {
            val bmp = BitmapFactory.decodeFile(outFile.absolutePath)
            if (bmp != null) {
                finalFileSize.value = outFile.length()
                lastHttpCode.value = 200
                contentLength.value = outFile.length()
                avatarDownloadMutex.withLock {
                    avatarMetaCache.put(
                        cacheKey,
                        AvatarMeta(
                            http = lastHttpCode.value,
                            len = contentLength.value,
                            file = finalFileSize.value,
                            serverLen = serverLength.value,
                            serverMd5 = serverMd5.value
                        )
                    )
                }
                return bmp.asImageBitmap()
            } else {
                // A cached file that cannot be decoded is removed, and the code falls through
                // to a fresh download.
                outFile.delete()
            }
        }

        // The temp file is created in the same directory as the target, so the final renameTo
        // moves the file within one directory.
        val tmp = File.createTempFile("avatar_", ".tmp", dir)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Accept", "*/*")
            // The request asks for an uncompressed body, but the gzip and deflate branches
            // below still unwrap one if the server compresses anyway.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Connection", "keep-alive")
            setRequestProperty("User-Agent", AppUserAgent.value)
            if (!authToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $authToken")
            }
            connectTimeout = 15_000
            readTimeout = 15_000
            doInput = true
            useCaches = false
        }

        var expectedLength: Long? = null
        try {
            lastHttpCode.value = conn.responseCode
            val serverLen = conn.getHeaderField("X-File-Size")?.toLongOrNull()
            val serverMd5Header = conn.getHeaderField("X-File-Md5")?.takeIf { !it.isBlank() }
            serverLength.value = serverLen
            serverMd5.value = serverMd5Header
            // X-File-Size takes priority. Otherwise contentLengthLong is used, and its -1 for
            // an unknown length is dropped to null. For example, with no header and
            // Content-Length 4800, expectedLength is 4800.
            expectedLength = serverLen ?: conn.contentLengthLong.takeIf { it > 0L }
            contentLength.value = expectedLength

            val code = conn.responseCode
            if (code !in 200..299) {
                tmp.delete()
                return null
            }

            var inputStream: InputStream = conn.inputStream
            val enc = conn.getHeaderField("Content-Encoding")?.lowercase(Locale.ROOT)
            if (enc == "gzip") {
                inputStream = GZIPInputStream(inputStream)
            } else if (enc == "deflate") {
                inputStream = InflaterInputStream(inputStream)
            }
            // Content-Length counts the compressed bytes, so an unwrapped body is checked against
            // X-File-Size alone.
            if (enc == "gzip" || enc == "deflate") expectedLength = serverLen

            inputStream.use { input ->
                FileOutputStream(tmp, false).use { output ->
                    val buffer = ByteArray(8192)
                    var read = input.read(buffer)
                    while (read != -1) {
                        output.write(buffer, 0, read)
                        readBytes += read.toLong()
                        read = input.read(buffer)
                    }
                }
            }
        } catch (e: Exception) {
            // Reports how many bytes arrived before the failure, falling back to the temp file
            // length when the counter is still zero. The finally block still disconnects.
            finalFileSize.value = readBytes.takeIf { it > 0L } ?: tmp.length()
            loadError.value = "read_failed"
            tmp.delete()
            return null
        } finally {
            conn.disconnect()
        }

        // From here the size on disk is the authority, not the running byte counter.
        finalFileSize.value = tmp.length()
        readBytes = finalFileSize.value ?: 0L
        val expectedServerLength = serverLength.value
        // Example: with X-File-Size 5000 and 4990 bytes on disk, the result is size_mismatch
        // and the partial file is deleted.
        if (expectedServerLength != null && finalFileSize.value != expectedServerLength) {
            loadError.value = "size_mismatch"
            tmp.delete()
            return null
        }
        val expectedServerMd5 = serverMd5.value
        if (!expectedServerMd5.isNullOrBlank()) {
            val actualMd5 = md5File(tmp)
            // The comparison ignores case, so upper- and lower-case hex digests both match. A
            // null from md5File counts as a mismatch.
            if (actualMd5 == null || !actualMd5.equals(serverMd5.value, ignoreCase = true)) {
                loadError.value = "md5_mismatch"
                tmp.delete()
                return null
            }
        }
        // Applies when no X-File-Size was sent and the Content-Length check must stand in for
        // it.
        if (expectedLength != null && finalFileSize.value != expectedLength) {
            loadError.value = "read_failed"
            tmp.delete()
            return null
        }

        // Decoding before the rename means only a decodable image ever becomes the cached file
        // that the disk-hit branch reads.
        val bmp: Bitmap? = BitmapFactory.decodeFile(tmp.absolutePath)
        if (bmp == null) {
            loadError.value = "decode_failed"
            tmp.delete()
            return null
        }

        if (outFile.exists()) {
            outFile.delete()
        }
        tmp.renameTo(outFile)

        finalFileSize.value = outFile.length()
        // Stores the diagnostics under the lock, alongside the maps load reads, so a later
        // memory hit restores these values.
        avatarDownloadMutex.withLock {
            avatarMetaCache.put(
                cacheKey,
                AvatarMeta(
                    http = lastHttpCode.value,
                    len = contentLength.value,
                    file = finalFileSize.value,
                    serverLen = serverLength.value,
                    serverMd5 = serverMd5.value
                )
            )
        }
        bmp.asImageBitmap()
    } catch (e: Exception) {
        loadError.value = "read_failed"
        null
    }
}
