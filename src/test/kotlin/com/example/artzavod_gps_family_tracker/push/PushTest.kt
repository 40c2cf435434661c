/*
 * Tests the push side of the app: PushRegistrar sending the device's push token to BackendStub and
 * withdrawing it, and PushMessagingService turning data messages into an SOS alert, a find-phone
 * ring and notifications that open MainActivity. setUp starts BackendStub and registers the two
 * sound resources with Robolectric's MediaPlayer so playback can begin. tearDown stops any alert
 * or ring, runs the pending main-thread work and clears both stored tokens. receive builds the
 * service, hands it a RemoteMessage and idles the main looper, so posted work has run before a
 * test asserts.
 */
package com.example.artzavod_gps_family_tracker.push

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.MainActivity
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stub.backend.BackendStub

/** Push token registration (job 16/17) and the messages the service receives (jobs 7, 42, 43). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PushTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val notifications get() = context.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        BackendStub.start()
        // The stand-in MediaPlayer plays only sources it was told about.
        for (res in listOf(R.raw.sos_siren, R.raw.find_phone)) {
            val uri = Uri.parse("android.resource://${context.packageName}/$res")
            // Each sound is given a length of 60 000 ms and no preparation delay, longer than any
            // ring in these tests.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
    }

    @After
    fun tearDown() {
        SosAlerts.dismiss()
        PhoneRingPlayer.stop(PhoneRingPlayer.TYPE_FIND)
        // Idling runs whatever stopping posted to the main thread before the stores are cleared.
        shadowOf(Looper.getMainLooper()).idle()
        AuthPreferences.clearToken(context)
        PushTokenStore.clear(context)
    }

    private fun waitFor(condition: () -> Boolean) {
        // This polls every 50 ms for up to 10 seconds of wall-clock time, for work that finishes
        // off the test thread; on timeout, check throws IllegalStateException.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    private fun receive(vararg data: Pair<String, String>) {
        val service = Robolectric.setupService(PushMessagingService::class.java)
        // The pairs become string extras of the Bundle, which RemoteMessage exposes as the
        // message's data.
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tokenReachesTheBackendOnSyncAndLeavesOnUnregister() {
        val stamp = System.nanoTime()
        val ownerToken = AuthRepository.register("Ann Push", "ann$stamp@example.org", "secret1", "secret1").getOrThrow()
        val group = GroupRepository.createGroup(ownerToken, "Push family").getOrThrow()
        val memberToken = AuthRepository.register("Bob Push", "bob$stamp@example.org", "secret1", "secret1").getOrThrow()
        GroupRepository.joinGroupByCode(memberToken, group.inviteCode).getOrThrow()
        val bob = GroupRepository.listMembers(ownerToken, group.id).getOrThrow().first { it.name == "Bob Push" }

        // The stand-in rings only a member with a registered push token.
        AuthPreferences.setToken(context, memberToken)
        // syncToken finishes later, so the test waits until PushTokenStore holds the token.
        PushRegistrar.syncToken(context)
        waitFor { PushTokenStore.getToken(context) != null }
        // Bob now has a registered token, so the owner's ring succeeds and returns its message.
        assertEquals(Result.success("The phone will ring for 10 seconds."), GroupRepository.ringMember(ownerToken, group.id, bob.id))

        PushRegistrar.unregister(context)
        // After unregister the token is gone from the device, and the refused ring below shows
        // that it is gone from the server too.
        waitFor { PushTokenStore.getToken(context) == null }
        assertEquals(
            "This phone cannot be reached right now.",
            GroupRepository.ringMember(ownerToken, group.id, bob.id).exceptionOrNull()?.message
        )
    }

    @Test
    fun sosMessageRaisesTheAlertAndItsNoticeOpensTheSender() {
        // The ids arrive as strings in the data and come out as numbers: group 5 and user 7.
        receive("type" to "sos", "group_id" to "5", "actor_user_id" to "7", "from_name" to "Ann")

        assertEquals(SosAlerts.Incoming(5, 7, "Ann"), SosAlerts.current)
        assertTrue(SosAlerts.playing)
        val notice = shadowOf(notifications).getNotification(4102)
        assertEquals(context.getString(R.string.sos_alert_named, "Ann"), shadowOf(notice).contentText)
        // The tap intent of the notification posted under id 4102 targets MainActivity and carries
        // the sender's group, user and name.
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(5L, tap.getLongExtra(MainActivity.EXTRA_SOS_GROUP, -1))
        assertEquals(7L, tap.getLongExtra(MainActivity.EXTRA_SOS_USER, -1))
        assertEquals("Ann", tap.getStringExtra(MainActivity.EXTRA_SOS_NAME))
    }

    @Test
    fun findPhoneMessageRingsAtFullAlarmVolume() {
        val audio = context.getSystemService(AudioManager::class.java)!!
        // The alarm volume is set low first, so the raise to the maximum can be seen.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)

        receive("type" to "find_phone", "seconds" to "10", "from_name" to "Bob")

        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        val notice = shadowOf(notifications).getNotification(4101)
        assertEquals(context.getString(R.string.find_phone_looking_named, "Bob"), shadowOf(notice).contentText)
        // The ring stops by itself after its seconds and gives the volume back.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        // After 10 seconds of simulated time the volume is back at the 1 set before the message
        // arrived.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun screenMessagesOpenTheirScreenAndFamilyEventsUseTheirChannel() {
        receive("type" to "feedback_reply", "body" to "We answered your ticket")
        val feedback = shadowOf(notifications).getNotification(4202)
        // intentWantsFeedback decides from the tap intent whether the feedback screen opens.
        assertTrue(MainActivity.intentWantsFeedback(shadowOf(feedback.contentIntent).savedIntent))

        receive("type" to "place_enter", "title" to "Ann arrived", "body" to "Home")
        // single fails unless exactly one posted notification has this title.
        val event = shadowOf(notifications).allNotifications.single { shadowOf(it).contentTitle == "Ann arrived" }
        assertEquals("family_events", event.channelId)
        val tap = shadowOf(event.contentIntent).savedIntent
        // A family event's tap opens none of the feedback, updates or premium screens.
        assertTrue(!MainActivity.intentWantsFeedback(tap) && !MainActivity.intentWantsUpdates(tap) && !MainActivity.intentWantsPremium(tap))
    }
}
