/*
 * Drives the app's Compose screens under Robolectric against an in-process BackendStub HTTP
 * server. Each test renders one screen, acts on its nodes by their visible text, and waits with
 * awaitText until the expected text appears. The stub's base URL is given to the app through the
 * "buddies.server" system property, which is set when the test class is constructed and cleared
 * after each test, when the server is also stopped. Entitlement URL settings point the events and
 * staff screens at the stub's /data files.
 */
package com.talvetix.v2

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Starts at construction on a free port, since no port is given. JUnit builds a new instance
     * for each test, so each test gets its own server and its own in-memory state.
     */
    private val stub = BackendStub().start()
    private val entitlements = EntitlementManager(app)

    init {
        // Set during construction, before any test body runs, so screens composed later see this
        // test's stub URL.
        System.setProperty("buddies.server", stub.url)
    }

    @After
    fun tearDown() {
        // stop(0) does not wait for exchanges still open, such as event streams.
        stub.stop()
        System.clearProperty("buddies.server")
    }

    @Test
    fun eventsAreListedAndATriviaNightLeadsToTrivia() {
        var triviaOpened = false
        compose.setContent { EventsView(entitlements) { triviaOpened = true } }
        // With no events URL set, the screen first shows its empty-configuration text.
        compose.awaitText("No events are configured.")

        // The URL is set after composing, so the test relies on the screen reacting to the state
        // change and not only to its initial value.
        entitlements.eventsUrl.value = "${stub.url}/data/events.json"
        compose.awaitText("Thursday Trivia Night")
        compose.onNodeWithText("Live Music: The Regulars").assertExists()
        compose.onNodeWithText("Play Trivia").performClick()
        // Only the callback passed to EventsView sets this flag.
        assertTrue(triviaOpened)
    }

    @Test
    fun staffAreListedAndAFailedFetchSaysSo() {
        entitlements.staffJsonUrl.value = "${stub.url}/data/staff.json"
        compose.setContent { MeetTheStaffView(entitlements) }
        compose.awaitText("Bar Manager")
        compose.onNodeWithText("Theo").assertExists()

        // The stub finds no such resource and answers 404, which the screen must report as a
        // failed fetch.
        entitlements.staffJsonUrl.value = "${stub.url}/data/missing.json"
        compose.awaitText("Couldn't load the staff.")
    }

    @Test
    fun merchIsListed() {
        compose.setContent { MerchView() }
        compose.awaitText("Venue T-Shirt")
        // The price comes from the stub's merch.json, which is served for merch.php.
        compose.onNodeWithText("$8.50").assertExists()
    }

    @Test
    fun merchWithoutAServerSaysSo() {
        // Once the server is stopped, every request fails, so loading the merch ends in the error
        // text.
        stub.stop()
        compose.setContent { MerchView() }
        compose.awaitText("Couldn't load the merch.")
    }

    /**
     * Uris are handed out first in, first out, one per launch. The first pick gets the broken file
     * and the second gets the real JPEG.
     */
    private val photoPicker = PhotoPicker()

    // Real image decoding, so an unreadable file fails to decode as on a device.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun aPickedPhotoIsUploadedAndItsUrlShownWhileAnUnreadableOneSaysSo() {
        // Text in a file named .jpg, which native decoding cannot read as an image.
        val garbage = File(app.cacheDir, "broken.jpg").apply { writeText("not an image") }
        val photo = File(app.cacheDir, "selfie.jpg")
        // A 32×32 red bitmap compressed as a JPEG at quality 90, so it decodes.
        photo.outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        photoPicker.picked.addAll(listOf(Uri.fromFile(garbage), Uri.fromFile(photo)))
        // The picker is provided as the registry owner, so the screen's photo launch is answered
        // from the queue instead of by a real picker.
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides photoPicker) { SelfieView() } }

        compose.onNodeWithText("Pick a Photo").performClick()
        compose.awaitText("Couldn't read that photo.")
        // This second launch takes the decodable JPEG from the queue.
        compose.onNodeWithText("Pick a Photo").performClick()
        compose.onNodeWithText("Phone number").performTextInput("5550100801")
        // Scrolls to the button first, since it may lie below the visible area.
        compose.onNodeWithText("Send Selfie").performScrollTo().performClick()

        // The stub stores uploads as img{n}.jpg under /media/, so only the prefix is stable enough
        // to check.
        compose.awaitText("Sent! Your selfie is at ${stub.url}/media/")
    }

    @Test
    fun aTvMessageNeedsABuddiesProfile() {
        compose.setContent { BuddiesTVView(entitlements) }
        compose.onNodeWithText("Send to TV").performClick()
        compose.awaitText("Make a My Buddies profile first")
    }

    @Test
    fun aTvMessageIsSentWithTheDeviceLocation() {
        // commit() writes synchronously, so the stored phone number is already in place when the
        // screen composes.
        app.getSharedPreferences("BuddyPrefs", Context.MODE_PRIVATE).edit().putString("buddyPhoneNumber", "5550100802").commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setDeviceLocation(40.5, -74.25)
        compose.setContent { BuddiesTVView(entitlements) }

        compose.onNodeWithText("Message for the TV").performTextInput("Happy birthday Sam!")
        compose.onNodeWithText("Send to TV").performClick()

        compose.awaitText("Your message is on the TV!")
        // single() also asserts that exactly one TV message reached the stub.
        val sent = stub.buddies.tvMessages.single()
        assertEquals("Happy birthday Sam!" to "5550100802", sent.getString("body") to sent.getString("phone_number"))
        // The values are compared as pairs, so a failure shows both of them.
        assertEquals(40.5 to -74.25, sent.getDouble("lat") to sent.getDouble("lng"))
    }
}
