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
    private var service: NotificationService? = null

    @After
    fun tearDown() {
        service?.cleanup()
        stub.stop()
        SSEForegroundService.onSSEData = null
        NotificationService.activeBuddyChatId = 0
        NotificationService.selfBuddyId = 0
    }

    /** A service whose entitlement config names the stand-in's notification streams. */
    private fun startService(): NotificationService {
        val entitlements = EntitlementManager(app)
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
        compose.waitForIdle()
        assertNull(service.currentNotification.value)
    }

    @Test
    fun inTheBackgroundAMessageBecomesASystemNotificationAndTheServiceStarts() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = startService()

        service.onStop(ProcessLifecycleOwner.get())

        val started = shadowOf(app).nextStartedService
        assertEquals("com.talvetix.v2.SSE_START", started.action)
        assertEquals("${stub.url}/sse/notifications/global", started.getStringExtra("global_url"))
        assertEquals("", started.getStringExtra("device_url"))
        publishGlobal("Doors close at 11")
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitUntil {
            shadowOf(manager).allNotifications.any {
                it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Doors close at 11"
            }
        }
        assertNull(service.currentNotification.value)
    }

    @Test
    fun payloadsAreTypedByTheirFieldsOrWordsAndOwnOrOpenChatMessagesAreDropped() {
        val service = startService()
        service.onStop(ProcessLifecycleOwner.get())
        service.forceActiveState()
        val deliver = SSEForegroundService.onSSEData!!
        fun shown(data: String): NotificationMessage? {
            service.currentNotification.value = null
            deliver(data)
            shadowOf(Looper.getMainLooper()).idle()
            return service.currentNotification.value
        }

        assertEquals("Saved" to NotificationType.SUCCESS, shown("""{"type":"success","text":"Saved"}""")!!.let { it.message to it.type })
        assertEquals(NotificationType.WARNING, shown("""{"level":"warn","message":"Bar closing"}""")!!.type)
        assertEquals("Hi" to NotificationType.INFO, shown("""{"notification":"Hi"}""")!!.let { it.message to it.type })
        assertEquals("Round ended" to NotificationType.WARNING, shown("\"Round ended\"")!!.let { it.message to it.type })
        assertEquals(NotificationType.ERROR, shown("Upload failed")!!.type)
        assertEquals(NotificationType.WARNING, shown("Game ended successfully")!!.type)
        assertEquals(NotificationType.SUCCESS, shown("Thank you for playing")!!.type)

        NotificationService.activeBuddyChatId = 7
        NotificationService.selfBuddyId = 3
        assertNull(shown("""{"type":"buddy_message","from_id":7,"message":"hey"}"""))
        assertNull(shown("""{"type":"buddy_message","from_id":3,"message":"me"}"""))
        assertEquals("yo", shown("""{"type":"buddy_message","from_id":9,"message":"yo"}""")!!.message)
    }

    @Test
    fun foregroundServiceHandsItsStreamToOnSseDataAndStopsOnSseStop() {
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

        controller.withIntent(Intent().setAction("com.talvetix.v2.SSE_STOP")).startCommand(0, 2)
        assertFalse(SSEForegroundService.isRunning)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // A stopped reader still waiting on its stream hands on nothing more.
        stub.publish("notifications/global", JSONObject().put("message", "After hours"))
        Thread.sleep(500)
        assertEquals(1, received.size)
    }
}
