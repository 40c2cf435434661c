/*
 * Checks that cancelling one avatar download does not break a later load of the same avatar. The
 * test uploads a generated image for a new user, resolves the returned avatar URL, and builds
 * loaders for it with empty states. A load run in a scope that is already cancelled must end in
 * CancellationException. A second load in the live runBlocking scope must then return a non-null
 * result.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.registerUser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UserAvatarResultLoaderTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun aDownloadCancelledWithItsFirstCallerDoesNotFailTheNextLoad() {
        BackendStub.start()
        val token = registerUser("Ann")
        // ImageIO encodes a blank 16x16 RGB image as PNG bytes in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", it) }
            .toByteArray()
        val url = resolveAvatarRequestUrl(ProfileRepository.uploadAvatar(token, png, "image/png").getOrThrow().avatarUrl)!!
        // Each call builds a new loader with fresh null states, so anything carried from the first
        // load into the second must live outside the loader instance.
        fun loader() = UserAvatarResultLoader(
            url, mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null),
            mutableStateOf(null), mutableStateOf(null), context, url, token
        )
        runBlocking(Dispatchers.IO) {
            // The first caller's scope is gone before its download could finish.
            val gone = CoroutineScope(Job()).apply { cancel() }
            assertTrue(runCatching { loader().load(gone) }.exceptionOrNull() is CancellationException)
            assertNotNull(loader().load(this))
        }
    }
}
