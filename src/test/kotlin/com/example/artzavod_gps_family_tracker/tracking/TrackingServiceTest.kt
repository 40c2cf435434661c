/*
 * Exercises the location-tracking service and its helpers under Robolectric against BackendStub.
 * Most tests sign up a fresh account, grant or withhold location permissions, start
 * TrackingService through a ServiceController, then feed it simulated GPS fixes or broadcasts. The
 * main looper only runs posted work when idle() or waitFor pumps it, so service callbacks take
 * effect at those points; waitFor also sleeps between polls so background threads and HTTP calls
 * can finish. Assertions read shared singletons such as TrackingState, TrackingPreferences and
 * MotionActivity alongside the server's member list, so the service, the local database and the
 * backend are checked together.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.network.HttpClient
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackPoint
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TrackingServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Stays null until start() runs, so tearDown's null-checked call only destroys a service that
     * a test actually started.
     */
    private var controller: ServiceController<TrackingService>? = null

    @Before
    fun setUp() {
        // Started before every test because sign-up, group calls and the service's uploads all go
        // over HTTP to it.
        BackendStub.start()
        // WorkManager.initialize throws if called a second time, so the guard lets later tests in
        // the same process reuse the instance already set up.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
    }

    @After
    fun tearDown() {
        controller?.destroy()
    }

    @Test
    fun fixIsStoredUploadedAndMarkedSynced() {
        val token = signUp()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Creating a group gives the members endpoint a row for this user, which is where the
        // uploaded position is checked later.
        val groupId = JSONObject(post("https://api.service.example/api/groups", token, JSONObject().put("name", "Family")))
            .getJSONObject("group").getLong("id")

        start()
        assertTrue(TrackingPreferences.isTrackingEnabled(app))
        assertTrue(TrackingState.state.value.isTracking)
        assertNotNull(shadowOf(controller!!.get()).lastForegroundNotification)

        // A fix at speed 0 must be stored, uploaded and marked synced; the later polls wait for
        // each of those stages.
        shadowOf(locationManager).simulateLocation(fix(55.7512, 37.6184, speed = 0f))
        // Polls until AuthPreferences reports a user id; waitFor returns as soon as the read is
        // non-null.
        val userId = waitFor { AuthPreferences.getUserId(app) }
        // Polls the newest stored point for that user until its synced flag is true, so only an
        // uploaded point passes.
        val point = waitFor { latest(userId)?.takeIf { it.synced } }

        assertEquals(55.7512, point.latitude!!, 1e-6)
        // 10f is the accuracy fix() puts on every location, compared with zero tolerance.
        assertEquals(10f, point.accuracyMeters!!, 0f)
        assertTrue(LocationFixMonitor.lastFixAt(app) > 0L)
        assertEquals(55.7512, TrackingState.state.value.latitude!!, 1e-6)
        // The group holds only its creator, so member 0 is this user.
        val me = JSONObject(get("https://api.service.example/api/groups/$groupId/members", token))
            .getJSONArray("members").getJSONObject(0)
        assertEquals(userId, me.getLong("id"))
        assertEquals(55.7512, me.getDouble("last_latitude"), 1e-6)
    }

    @Test
    fun stopEndsTheServiceAndSwitchesTrackingOff() {
        signUp()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()

        val stop = Intent(app, TrackingService::class.java).setAction("com.example.artzavod_gps_family_tracker.STOP")
        // The STOP action is delivered straight to the running instance with startId 2, following
        // the startId 1 used by start().
        controller!!.get().onStartCommand(stop, 0, 2)

        assertTrue(shadowOf(controller!!.get()).isStoppedBySelf)
        assertFalse(TrackingPreferences.isTrackingEnabled(app))
        assertFalse(TrackingState.state.value.isTracking)
        // No GPS request may stay registered, so location updates must have been removed on stop.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun fastFixShortensTheIntervalAndStillnessSendsToSleepUntilMovement() {
        signUp()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        val gps = shadowOf(locationManager)

        gps.simulateLocation(fix(55.75, 37.61, speed = 10f))
        // idle() runs the main-looper work the fix posted, so the interval switch is applied
        // before the asserts read it.
        idle()
        assertTrue(TrackingState.state.value.fastSampling)
        // single() also fails if more than one GPS request exists, so the switch must replace the
        // old request rather than add one.
        assertEquals(TrackingSamplingConfig.fastIntervalMs, gps.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)

        // No movement: fast is held for three minutes, then sleep follows the 15 minutes without movement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        assertTrue(TrackingState.state.value.sleeping)
        assertEquals(TrackingSamplingConfig.sleepIntervalMs, gps.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)

        // A speed of 2f counts as movement: it ends sleep, and the interval returns to normal
        // rather than to fast.
        gps.simulateLocation(fix(55.75, 37.61, speed = 2f))
        idle()
        assertFalse(TrackingState.state.value.sleeping)
        assertEquals(TrackingSamplingConfig.normalIntervalMs, gps.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
    }

    @Test
    fun bootRestartsTrackingOnlyWhenItWasEnabled() {
        signUp()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        // Tracking is not yet enabled in TrackingPreferences here, so the boot broadcast must
        // start nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)

        TrackingPreferences.setTrackingEnabled(app, true)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // nextStartedService takes the next recorded service start, which must be TrackingService
        // with the START action.
        val started = shadowOf(app).nextStartedService
        assertEquals(TrackingService::class.java.name, started.component?.className)
        assertEquals("com.example.artzavod_gps_family_tracker.START", started.action)
    }

    @Test
    fun bootWithoutLocationPermissionRaisesThePermissionNotice() {
        signUp()
        // Tracking is enabled, but no location permission is granted in this test.
        TrackingPreferences.setTrackingEnabled(app, true)

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertNull(shadowOf(app).nextStartedService)
        // The notice is looked up by notification id 1002, and its body is read from the standard
        // "android.text" extra.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1002)
        assertNotNull(notice)
        assertEquals("Location access is not allowed.", notice.extras.getCharSequence("android.text").toString())
        // The unique work name must have exactly one entry, so the watch is enqueued once.
        val watch = WorkManager.getInstance(app).getWorkInfosForUniqueWork("permission_environment_watch").get()
        assertEquals(1, watch.size)
    }

    @Test
    fun permissionIssuesFollowTheGrants() {
        // With no grants at all, LOCATION_DENIED must come first in the list of issues.
        assertEquals(PermissionIssueType.LOCATION_DENIED, PermissionEnvironment.collectIssues(app).first())
        assertFalse(PermissionEnvironment.hasFineOrCoarseLocation(app))

        // Coarse access alone clears LOCATION_DENIED but still leaves the approximate, background
        // and activity-recognition issues.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val issues = PermissionEnvironment.collectIssues(app)
        assertTrue(PermissionEnvironment.hasFineOrCoarseLocation(app))
        assertFalse(PermissionIssueType.LOCATION_DENIED in issues)
        assertTrue(PermissionIssueType.APPROXIMATE_LOCATION_ONLY in issues)
        assertTrue(PermissionIssueType.BACKGROUND_LOCATION_DENIED in issues)
        assertTrue(PermissionIssueType.ACTIVITY_RECOGNITION_DENIED in issues)
    }

    @Test
    fun shutdownMarksTheUserOffline() {
        val token = signUp()
        val groupId = JSONObject(post("https://api.service.example/api/groups", token, JSONObject().put("name", "Family")))
            .getJSONObject("group").getLong("id")

        // Posting one point with a client id and the current time is what makes the server report
        // this user as online.
        val online = JSONObject().put("syncClientId", "p1").put("timestampMillis", System.currentTimeMillis())
        post("https://api.service.example/api/track/points", token, JSONObject().put("points", JSONArray().put(online)))
        assertEquals("online", presence(groupId, token))

        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))

        // The offline state is polled for up to waitFor's limit, because it is not required to be
        // visible as soon as sendBroadcast returns.
        assertEquals("offline", waitFor { presence(groupId, token).takeIf { it == "offline" } })
    }

    @Test
    fun activityBroadcastRefinesOnFootToWalking() {
        // ON_FOOT has the higher confidence, 80, yet the receiver must settle on WALKING and keep
        // its own confidence of 60.
        val result = ActivityRecognitionResult(
            listOf(DetectedActivity(DetectedActivity.ON_FOOT, 80), DetectedActivity(DetectedActivity.WALKING, 60)),
            System.currentTimeMillis(),
            SystemClock.elapsedRealtime(),
        )
        val intent = Intent(app, ActivityUpdatesReceiver::class.java)
        // The result is serialized under the extra the receiver parses, so it arrives in the same
        // form as a real activity-recognition intent.
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")

        ActivityUpdatesReceiver().onReceive(app, intent)

        val current = MotionActivity.current()!!
        assertEquals(MotionActivity.TYPE_WALKING, current.type)
        assertEquals(60, current.confidence)
    }

    private fun start() {
        val intent = Intent(app, TrackingService::class.java).setAction("com.example.artzavod_gps_family_tracker.START")
        // create() then startCommand(0, 1) runs onCreate and then onStartCommand with startId 1.
        controller = Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
    }

    private fun signUp(): String {
        // A random eight-character prefix keeps each registration's email unique; the password is
        // passed twice as its confirmation.
        val email = "u${UUID.randomUUID().toString().take(8)}@example.com"
        val token = AuthRepository.register("Tester", email, "secret123", "secret123").getOrThrow()
        // Storing the token lets the service and repositories call the server as this user.
        AuthPreferences.setToken(app, token)
        return token
    }

    /**
     * Builds a GPS fix with 10 m accuracy, stamped with the current wall and elapsed-realtime
     * clocks.
     */
    private fun fix(lat: Double, lon: Double, speed: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 10f
        this.speed = speed
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Room refuses the main thread, which is the test's thread here. */
    private fun latest(userId: Long): TrackPoint? {
        var point: TrackPoint? = null
        // join() blocks until the query thread ends, so point holds the result, or null, before it
        // is returned.
        thread { point = TrackingDatabase.getInstance(app).trackPointDao().getLatest(userId, 1).firstOrNull() }.join()
        return point
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Tries up to 400 rounds, pumping the looper and then sleeping 50 ms, which is about 20
     * seconds in all, and returns the first non-null read.
     */
    private fun <T : Any> waitFor(read: () -> T?): T {
        repeat(400) {
            idle()
            read()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun presence(groupId: Long, token: String): String =
        JSONObject(get("https://api.service.example/api/groups/$groupId/members", token))
            .getJSONArray("members").getJSONObject(0).getString("presence")

    private fun get(url: String, token: String) =
        HttpClient.requestJson(url, "GET", token, null, "test").getOrThrow()

    private fun post(url: String, token: String, body: JSONObject) =
        HttpClient.requestJson(url, "POST", token, body, "test").getOrThrow()
}
