/*
 * Runs UpdateCheckWorker.doWork against BackendStub, whose only release is 0.4.1090, and checks
 * the notification it posts. The title must match, the text must name the version, and a tap must
 * open MainActivity with EXTRA_OPEN_UPDATES. The first test then checks that UpdateNotifier.cancel
 * removes the notification and that schedule enqueues one periodic unique work named
 * app_update_check. The second test raises the installed version code to 1090 and re-runs the
 * app's onCreate, so the worker finds nothing newer and posts nothing. worker() builds the
 * WorkerParameters by hand around a direct executor.
 */
package com.example.artzavod_gps_family_tracker.update

import android.app.NotificationManager
import android.content.Context
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.example.artzavod_gps_family_tracker.FamilyTrackerApp
import com.example.artzavod_gps_family_tracker.MainActivity
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/**
 * The background check (issue 16). WorkManager's instance is a static that outlives the test that made it
 * (bound to that test's context), so the worker is run here directly, with the parameters
 * androidx.work.testing's TestListenableWorkerBuilder would give it (that artifact is not served by Maven).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UpdateCheckWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun worker(): UpdateCheckWorker {
        // Runs each task on the calling thread, so whatever is handed to the background or task
        // executor runs during the call itself.
        val direct = Executor { it.run() }
        // Empty input, no tags, default runtime extras, run attempt and generation 0, and the
        // direct executor as both background and task executor. The factory returns null, and the
        // progress and foreground updaters return futures that are never completed.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            Dispatchers.Default, WorkManagerTaskExecutor(direct),
            object : WorkerFactory() {
                override fun createWorker(c: Context, name: String, p: WorkerParameters): ListenableWorker? = null
            },
            { _, _, _ -> SettableFuture.create<Void>() },
            { _, _, _ -> SettableFuture.create<Void>() },
        )
        return UpdateCheckWorker(context, params)
    }

    @Test
    fun checkPostsTheUpdateNotificationWhoseTapOpensTheUpdatesScreen() {
        // The backend's newest stable release is 0.4.1090, above the version this test's app
        // reports, so an update is expected.
        BackendStub.start()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        assertEquals(ListenableWorker.Result.success(), runBlocking { worker().doWork() })

        // single() fails if the worker posted no notification or more than one.
        val notification = notifications.allNotifications.single()
        // android.title and android.text are the keys of Notification.EXTRA_TITLE and EXTRA_TEXT.
        assertEquals("Update available", notification.extras.getCharSequence("android.title").toString())
        assertTrue(notification.extras.getCharSequence("android.text").toString().contains("0.4.1090"))
        // savedIntent is the Intent Robolectric recorded when the PendingIntent was created, so
        // its target class and extras can be read.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra(MainActivity.EXTRA_OPEN_UPDATES, false))

        UpdateNotifier.cancel(context)
        assertTrue(notifications.allNotifications.isEmpty())

        // schedule() keeps one periodic check (initialised as the manifest's startup provider would, once per JVM).
        if (!WorkManager.isInitialized()) {
            // The authority is the package name plus .androidx-startup, the one androidx.startup's
            // InitializationProvider is registered under.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        }
        UpdateCheckWorker.schedule(context)
        // Unique work keeps one entry per name. One WorkInfo with periodicityInfo set therefore
        // means schedule enqueued periodic work, not one-time work.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("app_update_check").get()
        assertEquals(1, work.size)
        assertTrue(work.single().periodicityInfo != null)
    }

    /** With 0.4.1090 installed, the stand-in's same release is not offered again. */
    @Test
    fun theInstalledReleaseIsNotOfferedAgain() {
        BackendStub.start()
        // The app's package info now reports 1090, equal to the backend's release. This is set
        // before onCreate is re-run on the next line, so anything onCreate reads from package info
        // sees 1090.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 1090
        (context as FamilyTrackerApp).onCreate()

        assertEquals(ListenableWorker.Result.success(), runBlocking { worker().doWork() })
        // The backend returns a release only when its code is above the installed one, and 1090 >
        // 1090 is false. The worker still succeeds, but nothing is posted.
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
