/*
 * Handles in-app updates from check to install: it fetches and caches the latest release, decides
 * whether to prompt, downloads the APK through the system DownloadManager, checks it by size and
 * SHA-256, and opens the package installer. Shared state lives in two places. Volatile fields hold
 * the cached release, the last check time and the version whose prompt was handled in this
 * process. A private SharedPreferences file holds the active download id and version and the
 * postpone record. The expected flow is checkForUpdate, then shouldPrompt, startDownload, polling
 * through queryProgress or activeDownloadId, settleCompletedDownload, and finally install. Every
 * step uses the path from apkFile.
 */
package com.example.artzavod_gps_family_tracker.update

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import com.example.artzavod_gps_family_tracker.network.AppUserAgent
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppUpdateManager {
    private const val PREFS_NAME = "app_update"
    private const val KEY_DOWNLOAD_ID = "download_id"
    private const val KEY_DOWNLOAD_VERSION = "download_version"
    private const val KEY_POSTPONED_VERSION = "postponed_version"
    private const val KEY_POSTPONED_AT = "postponed_at"

    /**
     * 24 hours, or 86,400,000 ms: how long shouldPrompt stays silent for a postponed,
     * non-mandatory version.
     */
    private const val POSTPONE_MS = 24L * 60L * 60L * 1000L
    /**
     * 30 minutes, or 1,800,000 ms; it is public and nothing in this object reads it, so the
     * interval is applied against lastForegroundCheckAt outside it.
     */
    const val FOREGROUND_CHECK_INTERVAL_MS = 30L * 60L * 1000L
    private const val APK_MIME = "application/vnd.android.package-archive"

    @Volatile
    var cachedLatest: AppRelease? = null

    @Volatile
    var lastForegroundCheckAt: Long = 0L

    /**
     * Held only in memory, so it returns to -1 when the process restarts. While it matches a
     * versionCode, shouldPrompt returns false even for a mandatory release.
     */
    @Volatile
    private var promptHandledVersion: Int = -1

    fun markPromptHandled(release: AppRelease) {
        promptHandledVersion = release.versionCode
    }

    /**
     * One foreground check: stamps [lastForegroundCheckAt] before fetching (a failed fetch still
     * counts), fetches on the IO dispatcher and, on success, refreshes [cachedLatest]. A failure is
     * thrown, so callers keep their earlier value.
     */
    suspend fun checkForUpdate(context: Context): AppRelease? {
        lastForegroundCheckAt = System.currentTimeMillis()
        val release = withContext(Dispatchers.IO) {
            // The application context is passed so the background fetch never holds onto an
            // Activity.
            AppUpdateRepository.fetchLatest(context.applicationContext)
        }.getOrThrow()
        cachedLatest = release
        return release
    }

    /**
     * When getExternalFilesDir returns null, the file falls back to internal filesDir/updates. The
     * name embeds versionName, so versionName "1.4.2" gives gps-family-tracker-1.4.2.apk, and two
     * releases with the same versionName share one file.
     */
    fun apkFile(context: Context, release: AppRelease): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(context.filesDir, "updates")
        return File(dir, "gps-family-tracker-${release.versionName}.apk")
    }

    /**
     * Delegates to verifyApk and keeps only its ok flag.
     */
    fun isDownloaded(context: Context, release: AppRelease): Boolean {
        return verifyApk(apkFile(context, release), release).ok
    }

    /**
     * Runs the checks cheapest first and returns at the first failure: existence, non-zero length,
     * size, then hash. For example, fileSize 1000 with a 999-byte file gives SIZE_MISMATCH without
     * reading the file.
     */
    fun verifyApk(file: File, release: AppRelease): FileVerifyResult {
        val path = file.absolutePath
        if (!file.isFile) {
            return FileVerifyResult(
                status = FileVerifyStatus.MISSING,
                filePath = path,
            )
        }

        val actualSize = file.length()
        if (actualSize <= 0L) {
            return FileVerifyResult(
                status = FileVerifyStatus.EMPTY,
                filePath = path,
                actualSize = actualSize,
            )
        }

        // A null fileSize skips the size check entirely.
        release.fileSize?.let { expected ->
            if (actualSize != expected) {
                return FileVerifyResult(
                    status = FileVerifyStatus.SIZE_MISMATCH,
                    filePath = path,
                    actualSize = actualSize,
                    expectedSize = expected,
                )
            }
        }

        // Lowercased to match sha256Hex output. Any value that is not exactly 64 characters counts
        // as absent, and then the file passes as OK on size alone.
        val expectedHash = release.sha256?.lowercase()?.takeIf { it.length == 64 }
        if (expectedHash == null) {
            return FileVerifyResult(
                status = FileVerifyStatus.OK,
                filePath = path,
                actualSize = actualSize,
            )
        }

        val actualHash = sha256Hex(file)
        // sha256Hex returns null on any read error, which is reported as a hash mismatch with the
        // marker "unreadable".
        if (actualHash == null) {
            return FileVerifyResult(
                status = FileVerifyStatus.HASH_MISMATCH,
                filePath = path,
                actualSize = actualSize,
                expectedSize = release.fileSize,
                actualHash = "unreadable",
                expectedHash = expectedHash.take(12),
            )
        }

        // Compares the full 64-character digests; the results keep only the first 12 characters
        // for display.
        if (actualHash != expectedHash) {
            return FileVerifyResult(
                status = FileVerifyStatus.HASH_MISMATCH,
                filePath = path,
                actualSize = actualSize,
                expectedSize = release.fileSize,
                actualHash = actualHash.take(12),
                expectedHash = expectedHash.take(12),
            )
        }

        return FileVerifyResult(
            status = FileVerifyStatus.OK,
            filePath = path,
            actualSize = actualSize,
            expectedSize = release.fileSize,
            actualHash = actualHash.take(12),
            expectedHash = expectedHash.take(12),
        )
    }

    fun discardApk(context: Context, release: AppRelease) {
        apkFile(context, release).delete()
    }

    /**
     * Removes any earlier DownloadManager job (a failure there is ignored), clears its record and
     * deletes the old APK, so the new download starts clean under the same name.
     */
    fun startDownload(context: Context, release: AppRelease): Long {
        val appContext = context.applicationContext
        val manager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val previous = prefs(appContext).getLong(KEY_DOWNLOAD_ID, -1L)
        if (previous >= 0) {
            runCatching { manager.remove(previous) }
        }
        clearDownloadRecord(appContext)
        apkFile(appContext, release).delete()

        // The destination is the external Downloads files directory under apkFile's name, so on
        // success it normally matches apkFile. The notification stays visible during the download
        // and after it completes.
        val request = DownloadManager.Request(Uri.parse(release.downloadUrl))
            .setTitle("GPS Family Tracker ${release.versionName}")
            .setDescription("Downloading update")
            .setMimeType(APK_MIME)
            .addRequestHeader("User-Agent", AppUserAgent.value)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(
                appContext,
                Environment.DIRECTORY_DOWNLOADS,
                apkFile(appContext, release).name,
            )

        // Storing the id together with the versionCode lets activeDownloadId tie the job to one
        // release. apply() writes asynchronously.
        val id = manager.enqueue(request)
        prefs(appContext).edit()
            .putLong(KEY_DOWNLOAD_ID, id)
            .putInt(KEY_DOWNLOAD_VERSION, release.versionCode)
            .apply()
        return id
    }

    fun clearDownloadRecord(context: Context) {
        prefs(context).edit()
            .remove(KEY_DOWNLOAD_ID)
            .remove(KEY_DOWNLOAD_VERSION)
            .apply()
    }

    /**
     * Returns the stored id only while it belongs to this release's versionCode and
     * DownloadManager reports it running or completed; every other case clears the record. For
     * example, stored version 41 and release 42 gives null, and the version-41 job is not
     * cancelled.
     */
    fun activeDownloadId(context: Context, release: AppRelease): Long? {
        val prefs = prefs(context)
        val versionMatch = prefs.getInt(KEY_DOWNLOAD_VERSION, -1) == release.versionCode
        if (!versionMatch) {
            clearDownloadRecord(context)
            return null
        }

        val id = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        if (id < 0) return null

        // Idle covers both an unknown id and a failed query.
        return when (queryProgress(context, id)) {
            is DownloadProgress.Running, DownloadProgress.Completed -> id
            is DownloadProgress.Failed, DownloadProgress.Idle -> {
                clearDownloadRecord(context)
                null
            }
        }
    }

    /**
     * Pending, running and paused all map to Running. totalBytes becomes null when DownloadManager
     * reports zero or a negative size.
     */
    fun queryProgress(context: Context, downloadId: Long): DownloadProgress {
        val manager = context.applicationContext.getSystemService(
            Context.DOWNLOAD_SERVICE,
        ) as DownloadManager
        return try {
            manager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                if (!cursor.moveToFirst()) return DownloadProgress.Idle
                val status = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS),
                )
                val downloaded = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                )
                val total = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                )
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> DownloadProgress.Completed
                    DownloadManager.STATUS_FAILED -> {
                        val reason = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON),
                        )
                        DownloadProgress.Failed("Download failed (code $reason)")
                    }
                    else -> DownloadProgress.Running(
                        downloadedBytes = downloaded,
                        totalBytes = total.takeIf { it > 0 },
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a missing column, reads as Idle rather than throwing.
            DownloadProgress.Idle
        }
    }

    /**
     * Puts the finished download's bytes at apkFile's path. It returns that path in every case,
     * even when nothing was copied, so callers must verify the file afterwards, as install does.
     * Copy errors are not caught here.
     */
    fun settleCompletedDownload(context: Context, downloadId: Long, release: AppRelease): File {
        val target = apkFile(context, release)
        val manager = context.applicationContext.getSystemService(
            Context.DOWNLOAD_SERVICE,
        ) as DownloadManager

        manager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (!cursor.moveToFirst()) return target
            val status = cursor.getInt(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS),
            )
            if (status != DownloadManager.STATUS_SUCCESSFUL) return target

            val localUriCol = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            if (localUriCol < 0) return target
            val localUriString = cursor.getString(localUriCol) ?: return target
            val uri = Uri.parse(localUriString)
            when (uri.scheme?.lowercase()) {
                "file" -> {
                    val downloaded = uri.path?.let(::File) ?: return target
                    if (!downloaded.isFile) return target
                    if (downloaded.absolutePath != target.absolutePath) {
                        // The copy is skipped when DownloadManager already wrote to the target;
                        // otherwise the source stays in place.
                        downloaded.copyTo(target, overwrite = true)
                    }
                }
                "content" -> {
                    val stream = context.contentResolver.openInputStream(uri) ?: return target
                    stream.use { input ->
                        target.parentFile?.mkdirs()
                        FileOutputStream(target).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                else -> return target
            }
        }

        return target
    }

    /**
     * Verifies the APK (size + SHA-256) before opening the system installer.
     * Corrupt or truncated files are deleted and a new download is required.
     */
    suspend fun install(context: Context, release: AppRelease): Triple<InstallResult, FileVerifyResult, String?> {
        // The Triple carries the install outcome, the verification details and an error message,
        // which is set only when opening the installer throws.
        val file = apkFile(context, release)
        val verify = withContext(Dispatchers.IO) {
            verifyApk(file, release)
        }
        if (!verify.ok) {
            // A MISSING file has nothing to delete; an empty, wrong-size or bad-hash file is
            // removed, so the next attempt must download again.
            if (verify.status != FileVerifyStatus.MISSING) {
                file.delete()
            }
            val result = when (verify.status) {
                FileVerifyStatus.MISSING, FileVerifyStatus.EMPTY -> InstallResult.FILE_MISSING
                else -> InstallResult.FILE_CORRUPT
            }
            return Triple(result, verify, null)
        }

        return try {
            // startActivity runs on the main thread; immediate skips a redispatch when the caller
            // is already there.
            val result = withContext(Dispatchers.Main.immediate) {
                openInstaller(context, file)
            }
            Triple(result, verify, null)
        } catch (e: Exception) {
            // Exceptions such as FileProvider's IllegalArgumentException for a file outside its
            // configured paths become FAILED with a message.
            Triple(InstallResult.FAILED, verify, e.message ?: e.javaClass.simpleName)
        }
    }

    private fun openInstaller(context: Context, file: File): InstallResult {
        // Without install permission it only opens this package's unknown-sources settings and
        // returns NEEDS_PERMISSION, so install must be called again after the user grants it.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(settings)
            return InstallResult.NEEDS_PERMISSION
        }

        // getUriForFile needs a provider declared with this exact authority and a path that covers
        // the APK's directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        // NEW_TASK allows starting from a non-Activity context; the read grant lets the installer
        // open the content URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )

        return try {
            context.startActivity(intent)
            InstallResult.STARTED
        } catch (_: ActivityNotFoundException) {
            InstallResult.NO_INSTALLER
        }
    }

    /**
     * Suppresses the prompt both in memory for this process and in prefs across restarts, counting
     * the 24 hours from now.
     */
    fun postpone(context: Context, release: AppRelease) {
        markPromptHandled(release)
        prefs(context).edit()
            .putInt(KEY_POSTPONED_VERSION, release.versionCode)
            .putLong(KEY_POSTPONED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * The checks run in order: not newer, already handled, mandatory, then postpone. For example,
     * version 42 postponed at time T stays silent at T+23h and prompts again at T+24h; a different
     * versionCode prompts at once.
     */
    fun shouldPrompt(context: Context, release: AppRelease): Boolean {
        if (!release.isNewerThanInstalled) return false
        if (promptHandledVersion == release.versionCode) return false
        if (release.isMandatory) return true

        val prefs = prefs(context)
        val postponedVersion = prefs.getInt(KEY_POSTPONED_VERSION, -1)
        val postponedAt = prefs.getLong(KEY_POSTPONED_AT, 0L)
        if (postponedVersion != release.versionCode) return true
        return System.currentTimeMillis() - postponedAt >= POSTPONE_MS
    }

    /**
     * Streams the file in 8 KiB chunks and returns 64 lowercase hex characters, or null if
     * anything throws.
     */
    fun sha256Hex(file: File): String? = try {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Using applicationContext gives the same preferences file whichever context the caller
     * passes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
