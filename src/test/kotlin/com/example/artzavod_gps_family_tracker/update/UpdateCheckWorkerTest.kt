package com.example.artzavod_gps_family_tracker.update

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.example.artzavod_gps_family_tracker.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UpdateCheckWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun scheduledCheckPostsTheUpdateNotification() {
        BackendStub.start()
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        UpdateCheckWorker.schedule(context)

        val deadline = System.currentTimeMillis() + 30_000
        while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val notification = notifications.allNotifications.singleOrNull()
        assertNotNull("the update notification is posted", notification)
        val extras = notification!!.extras
        assertEquals("Update available", extras.getCharSequence("android.title").toString())
        assertTrue(extras.getCharSequence("android.text").toString().contains("0.4.1090"))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra(MainActivity.EXTRA_OPEN_UPDATES, false))
    }
}
