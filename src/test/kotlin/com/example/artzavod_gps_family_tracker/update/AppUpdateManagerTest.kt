/*
 * Checks AppUpdateManager under Robolectric in two areas. First, install must refuse and delete a
 * downloaded package whose size or SHA-256 does not match its release. Second, shouldPrompt must
 * stay quiet for a postponed release until 24 hours pass, unless the release is mandatory. Each
 * test builds an AppRelease with release() and then either writes the fixed bytes where apkFile
 * points or edits the app_update preferences. It then asserts on the returned InstallResult and
 * FileVerifyStatus or on shouldPrompt.
 */
package com.example.artzavod_gps_family_tracker.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppUpdateManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Package content for every test. release() takes its default size and hash from these bytes,
     * so a default release matches a file holding them.
     */
    private val bytes = "PK stand-in package bytes".toByteArray()

    /**
     * With defaults, size and sha describe bytes exactly. A test overrides one of them to make
     * only that check fail, or sets mandatory.
     */
    private fun release(code: Int, size: Long? = bytes.size.toLong(), sha: String? = sha256(bytes), mandatory: Boolean = false) =
        AppRelease(
            versionCode = code,
            versionName = "0.4.$code",
            downloadUrl = "https://api.tracker.example/api/app/download/$code.apk",
            fileSize = size,
            sha256 = sha,
            changelog = null,
            isMandatory = mandatory,
            isBeta = false,
        )

    /**
     * Lowercase hex, two digits per byte, so the 32-byte digest becomes 64 characters, the form
     * the defaults and the overrides both use.
     */
    private fun sha256(data: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    @Test
    fun installRejectsAFileWithAWrongHash() = runBlocking {
        // The size still matches and only the hash is of other bytes, so the hash check is the one
        // that must fail.
        val release = release(1201, sha = sha256("other bytes".toByteArray()))
        // Puts the file where install reads it. The parent folder is created first so writeBytes
        // does not fail on a missing directory.
        val file = AppUpdateManager.apkFile(context, release).apply { parentFile?.mkdirs(); writeBytes(bytes) }

        val (result, verify, _) = AppUpdateManager.install(context, release)

        assertEquals(InstallResult.FILE_CORRUPT, result)
        assertEquals(FileVerifyStatus.HASH_MISMATCH, verify.status)
        assertFalse("a corrupt file is deleted", file.exists())
    }

    @Test
    fun installRejectsAFileOfTheWrongSize() = runBlocking {
        // One byte more than the file holds while the hash stays correct, so the size check
        // reports the mismatch.
        val release = release(1202, size = bytes.size + 1L)
        val file = AppUpdateManager.apkFile(context, release).apply { parentFile?.mkdirs(); writeBytes(bytes) }

        val (result, verify, _) = AppUpdateManager.install(context, release)

        assertEquals(InstallResult.FILE_CORRUPT, result)
        assertEquals(FileVerifyStatus.SIZE_MISMATCH, verify.status)
        assertFalse(file.exists())
    }

    @Test
    fun postponeSuppressesThePromptFor24Hours() {
        val release = release(1203)
        assertTrue(AppUpdateManager.shouldPrompt(context, release))
        AppUpdateManager.postpone(context, release)
        assertFalse(AppUpdateManager.shouldPrompt(context, release))

        // A later start (new process) within the 24 h still stays quiet; after them it prompts again.
        val later = release(1204)
        // Writes the postponed version and time straight into the preferences, so the postpone
        // time can be moved back without waiting.
        val prefs = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        // 3,600,000 ms.
        val hour = 60L * 60L * 1000L
        // Postponed 23 hours ago: one hour of the 24 remains, so no prompt.
        prefs.edit().putInt("postponed_version", 1204).putLong("postponed_at", System.currentTimeMillis() - 23 * hour).commit()
        assertFalse(AppUpdateManager.shouldPrompt(context, later))
        // Postponed 25 hours ago: the 24 hours ended one hour ago, so shouldPrompt is true again.
        prefs.edit().putLong("postponed_at", System.currentTimeMillis() - 25 * hour).commit()
        assertTrue(AppUpdateManager.shouldPrompt(context, later))
    }

    @Test
    fun aMandatoryReleaseIsNotPostponed() {
        val release = release(1205, mandatory = true)
        // A postpone of this very version made just now, which silences a normal release; the
        // mandatory flag must still give a prompt.
        context.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit()
            .putInt("postponed_version", 1205).putLong("postponed_at", System.currentTimeMillis()).commit()
        assertTrue(AppUpdateManager.shouldPrompt(context, release))
    }
}
