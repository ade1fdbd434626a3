/*
 * Tests NotificationService and SSEForegroundService against BackendStub's server-sent-event
 * streams, counting subscribers per topic to see which connections are open. While the app is in
 * front, the in-app service shows banners through currentNotification. onStop hands streaming to
 * the foreground service through an SSE_START intent carrying the stream URLs, and onStart takes
 * it back. The foreground service passes raw event data to the static onSSEData callback. tearDown
 * resets that callback and the static chat ids because they outlive a test instance.
 */
package com.talvetix.v2

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stub = BackendStub().start()
    /**
     * The field holds whichever service a test started, so tearDown can clean it up.
     */
    private var service: NotificationService? = null

    @After
    fun tearDown() {
        service?.cleanup()
        stub.stop()
        SSEForegroundService.onSSEData = null
        // These statics persist across tests in the same process, so they go back to 0.
        NotificationService.activeBuddyChatId = 0
        NotificationService.selfBuddyId = 0
    }

    /** A service whose entitlement config names the stand-in's notification streams. */
    private fun startService(): NotificationService {
        val entitlements = EntitlementManager(app)
        // Only the base is given here. The start intent below shows /global appended for the
        // global stream.
        entitlements.notificationSSEUrl.value = "${stub.url}/sse/notifications"
        return NotificationService(app, entitlements).also { service = it }
    }

    private fun publishGlobal(message: String) =
        waitUntil { stub.publish("notifications/global", JSONObject().put("message", message)) > 0 }

    @Test
    fun globalStreamMessageShowsAsBannerThatTheCloseButtonDismisses() {
        val service = startService()
        compose.setContent { NotificationBannerView(service) }

        publishGlobal("Round 2 is starting")

        waitUntil { service.currentNotification.value != null }
        compose.onNodeWithText("Round 2 is starting").assertIsDisplayed()
        assertEquals(NotificationType.INFO, service.currentNotification.value!!.type)
        compose.onNodeWithContentDescription("Dismiss notification").performClick()
        // waitForIdle lets the dismiss click's state change settle before the check.
        compose.waitForIdle()
        assertNull(service.currentNotification.value)
    }

    @Test
    fun inTheBackgroundTheServiceAloneShowsAMessageOnceAndBackInFrontBannersReturn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = startService()
        // The test waits for exactly one global reader, the in-app one, before going to the
        // background.
        waitUntil { stub.subscribers("notifications/global") == 1 }

        // The lifecycle callback is called directly with the process owner, as the app would
        // receive on going to the background.
        service.onStop(ProcessLifecycleOwner.get())

        val started = shadowOf(app).nextStartedService
        assertEquals("com.talvetix.v2.SSE_START", started.action)
        assertEquals("${stub.url}/sse/notifications/global", started.getStringExtra("global_url"))
        // No phone has been set, so the device stream URL is empty.
        assertEquals("", started.getStringExtra("device_url"))
        // The foreground service is built and started with the intent the in-app service sent. Its
        // own reader brings the global count to 2.
        val controller = Robolectric.buildService(SSEForegroundService::class.java, started).create().startCommand(0, 1)
        waitUntil { stub.subscribers("notifications/global") == 2 }
        publishGlobal("Doors close at 11")
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun shown() = shadowOf(manager).allNotifications.count {
            it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Doors close at 11"
        }
        waitUntil { shown() > 0 }
        // The sleep and idle give a second copy time to arrive. The count must still be 1, and no
        // in-app banner appears in the background.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shown())
        assertNull(service.currentNotification.value)

        controller.destroy()
        service.onStart(ProcessLifecycleOwner.get())
        // The publish sits inside the wait because the service reconnects after onStart, and an
        // event sent before that would be missed.
        waitUntil {
            stub.publish("notifications/global", JSONObject().put("message", "Welcome back"))
            service.currentNotification.value?.message == "Welcome back"
        }
    }

    @Test
    fun inTheForegroundPhoneChangesStartNoServiceAndAClearedPhoneLeavesItsLoyaltyStream() {
        val service = startService()
        val phone = "5550100301"
        // Both numbers are the same, and the wait below expects one subscriber on that device
        // topic.
        service.updatePhoneNumber(phone)
        service.updateLoyaltyPhoneNumber(phone)
        waitUntil { stub.subscribers("notifications/device/$phone") == 1 }
        // In the foreground no foreground service is started.
        assertNull(shadowOf(app).nextStartedService)

        service.updatePhoneNumber("")

        // The loyalty stream joins the left device stream, which stays until its next line.
        waitUntil { stub.subscribers("notifications/device/$phone") == 2 }
        stub.publish("notifications/device/$phone", JSONObject().put("message", "Points added"))
        waitUntil { service.currentNotification.value?.message == "Points added" }
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun streamsLeftByARestartOrANewPhoneCloseTheirConnections() {
        val service = startService()
        service.updatePhoneNumber("5550100401")
        service.updateLoyaltyPhoneNumber("5550100402")
        // These are the streams the restart and the new phones should abandon.
        val left = listOf("notifications/global", "notifications/device/5550100401", "notifications/device/5550100402")
        waitUntil { left.all { stub.subscribers(it) == 1 } }

        // The restart opens a second global reader. The new phones open readers on their own
        // topics.
        service.startSSEConnection()
        service.updatePhoneNumber("5550100403")
        service.updateLoyaltyPhoneNumber("5550100404")
        waitUntil { stub.subscribers(left[0]) == 2 && stub.subscribers("notifications/device/5550100404") == 1 }

        // Each left reader takes the next event, hands on nothing and closes its connection.
        waitUntil {
            // Every round publishes to each abandoned topic, because a left reader closes only
            // after taking an event. The counts settle at 1, 0 and 0.
            left.forEach { stub.publish(it, JSONObject().put("message", "Ping")) }
            stub.subscribers(left[0]) == 1 && stub.subscribers(left[1]) == 0 && stub.subscribers(left[2]) == 0
        }
    }

    @Test
    fun payloadsAreTypedByTheirFieldsOrWordsAndOwnOrOpenChatMessagesAreDropped() {
        val service = startService()
        service.onStop(ProcessLifecycleOwner.get())
        service.forceActiveState()
        // The !! fails the test if no callback was installed.
        val deliver = SSEForegroundService.onSSEData!!
        fun shown(data: String): NotificationMessage? {
            // Clearing first means a null result shows this payload was dropped. idle() runs
            // whatever the delivery posted to the main looper.
            service.currentNotification.value = null
            deliver(data)
            shadowOf(Looper.getMainLooper()).idle()
            return service.currentNotification.value
        }

        assertEquals("Saved" to NotificationType.SUCCESS, shown("""{"type":"success","text":"Saved"}""")!!.let { it.message to it.type })
        // A "level" of "warn" maps to WARNING, and "message" supplies the text.
        assertEquals(NotificationType.WARNING, shown("""{"level":"warn","message":"Bar closing"}""")!!.type)
        assertEquals("Hi" to NotificationType.INFO, shown("""{"notification":"Hi"}""")!!.let { it.message to it.type })
        // A bare JSON string is treated as text and typed by its words.
        assertEquals("Round ended" to NotificationType.WARNING, shown("\"Round ended\"")!!.let { it.message to it.type })
        assertEquals(NotificationType.ERROR, shown("Upload failed")!!.type)
        // "ended" gives WARNING even though the text also contains "successfully".
        assertEquals(NotificationType.WARNING, shown("Game ended successfully")!!.type)
        assertEquals(NotificationType.SUCCESS, shown("Thank you for playing")!!.type)

        NotificationService.activeBuddyChatId = 7
        NotificationService.selfBuddyId = 3
        // A buddy message is dropped when from_id is the open chat's id (7) or the device's own id
        // (3). Any other sender, like 9, is shown.
        assertNull(shown("""{"type":"buddy_message","from_id":7,"message":"hey"}"""))
        assertNull(shown("""{"type":"buddy_message","from_id":3,"message":"me"}"""))
        assertEquals("yo", shown("""{"type":"buddy_message","from_id":9,"message":"yo"}""")!!.message)
    }

    @Test
    fun foregroundServiceHandsItsStreamToOnSseDataAndStopsOnSseStop() {
        // The callback is invoked from the service's reader while the test thread reads the list,
        // so the list is a CopyOnWriteArrayList.
        val received = CopyOnWriteArrayList<String>()
        SSEForegroundService.onSSEData = { received.add(it) }
        val start = Intent(app, SSEForegroundService::class.java)
            .setAction("com.talvetix.v2.SSE_START")
            .putExtra("global_url", "${stub.url}/sse/notifications/global")
            .putExtra("device_url", "")
        val controller = Robolectric.buildService(SSEForegroundService::class.java, start).create().startCommand(0, 1)
        assertTrue(SSEForegroundService.isRunning)

        publishGlobal("Last call")
        waitUntil { received.any { JSONObject(it).optString("message") == "Last call" } }

        // SSE_STOP is sent with start id 2 to the same service instance.
        controller.withIntent(Intent().setAction("com.talvetix.v2.SSE_STOP")).startCommand(0, 2)
        assertFalse(SSEForegroundService.isRunning)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // A stopped reader still waiting on its stream hands on nothing more.
        stub.publish("notifications/global", JSONObject().put("message", "After hours"))
        // The sleep gives a late event time to arrive. received must still hold only the one
        // message.
        Thread.sleep(500)
        assertEquals(1, received.size)
    }
}
