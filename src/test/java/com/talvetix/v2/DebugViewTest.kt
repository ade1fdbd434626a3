/*
 * Checks DebugView's debug report against BackendStub. A phone is typed, the send button is
 * pressed and the shown result text is awaited, and then the report the stub stored is compared
 * field by field. Another case stops the stub before the URL is set so the send fails. A third
 * turns on debug mode and checks that a test-banner button puts its banner on a
 * NotificationService.
 */
package com.talvetix.v2

import android.app.Application
import android.os.Build
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class DebugViewTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test instance starts a fresh stub, so its report store begins empty.
     */
    private val stub = BackendStub().start()

    @After
    fun tearDown() {
        stub.stop()
        System.clearProperty("buddies.server")
    }

    private fun sendAndAwait(expected: String) {
        // performTextReplacement overwrites whatever the field already holds.
        compose.onNodeWithText("Phone number").performTextReplacement("5550100123")
        compose.onNodeWithText("Send my device debug information").performScrollTo().performClick()
        compose.awaitText(expected)
    }

    @Test
    fun sendingPostsEveryDeviceFieldAndShowsTheServersMessage() {
        System.setProperty("buddies.server", stub.url)
        compose.setContent { DebugView(EntitlementManager(app)) {} }

        // The report is number 1 because this instance's stub has received no earlier report.
        sendAndAwait("Stored debug report #1 for device")

        // single() fails unless exactly one report was posted.
        val report = stub.debugReports.single()
        assertEquals("android", report.getString("platform"))
        assertEquals("3.6.0 (360)", report.getString("app_version"))
        assertEquals("3.6.0 (360)", report.getString("build"))
        assertEquals("LICENSE_KEY_PLACEHOLDER", report.getString("license_key"))
        assertEquals("5550100123", report.getString("phone"))
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", report.getString("model"))
        assertEquals(Build.VERSION.RELEASE, report.getString("os_version"))
        // Only the key's presence is checked, since the device id varies between runs.
        assertEquals(true, report.has("device_id"))
    }

    @Test
    fun withoutAServerTheSendSaysItFailed() {
        // The stub is stopped before the property is set, so the URL points at a port where
        // nothing answers.
        stub.stop()
        System.setProperty("buddies.server", stub.url)
        compose.setContent { DebugView(EntitlementManager(app)) {} }

        sendAndAwait("Couldn't send the debug information.")
    }

    @Test
    fun inDebugModeATestBannerButtonPutsThatBannerOnTheService() {
        // Debug mode is switched on before composing so the test-banner buttons are shown.
        val entitlements = EntitlementManager(app).apply { debugModeEnabled.value = true }
        val service = NotificationService(app, entitlements)
        compose.setContent { DebugView(entitlements, service) {} }

        compose.onNodeWithText("Warning").performScrollTo().performClick()

        val banner = service.currentNotification.value!!
        // The Warning button must set this exact message with the WARNING type.
        assertEquals("Answers are locked now!" to NotificationType.WARNING, banner.message to banner.type)
        service.cleanup()
    }
}
