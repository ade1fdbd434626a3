/*
 * Exercises MyBuddiesView against BackendStub's buddies backend, creating other guests through the
 * app's own BuddyApi and sendPresence calls rather than by filling the stub directly. Kotlin runs
 * the property initialisers and the init block in textual order. The stub starts first, the
 * entitlement manager gets venue coordinates, and init then points the server property at the stub
 * before any test body runs. The `self` state keys the composition, so writing another phone to
 * prefs and then to `self` rebuilds the view as that guest. Tests check the UI together with the
 * stub's recorded buddies, blocks and messages.
 */
package com.talvetix.v2

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class BuddiesTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stub = BackendStub().start()
    /**
     * These are the venue coordinates check-ins are measured against. venue() sits 0.0001° of
     * latitude north, about 11 m away, while the 40.05 used in the radius test is about 5.6 km
     * away.
     */
    private val entitlements = EntitlementManager(app).apply {
        establishmentLat.value = 40.0
        establishmentLng.value = -75.0
    }
    private val prefs = app.getSharedPreferences("BuddyPrefs", Context.MODE_PRIVATE)
    /**
     * This holds the phone the view is keyed on. An empty string is the starting value, before any
     * profile exists.
     */
    private val self = mutableStateOf("")

    init {
        // This runs after the fields above it, so stub.url is available. photoPicker, declared
        // further down, is initialised after this block.
        System.setProperty("buddies.server", stub.url)
    }

    @After
    fun tearDown() {
        stub.stop()
        System.clearProperty("buddies.server")
    }

    /** Another guest on the same stand-in, made through the app's own calls. */
    private fun guest(phone: String, nickname: String, checkIn: Boolean = true): Int = runWithMainLooper {
        // Registration uses the app's own JSON call. The !! and getInt make the test fail if the
        // stub returns nothing or omits buddy_id.
        val id = BuddyApi.postJson(BuddyApi.registerURL, JSONObject().put("phone_number", phone).put("nickname", nickname))!!.getInt("buddy_id")
        // When checkIn is true, presence is sent from venue() under the guest's phone, so the
        // guest appears in Here Now.
        if (checkIn) sendPresence(entitlements, venue(), true, app, mutableStateOf(null), phone)
        id
    }

    private fun venue() = Location("gps").apply { latitude = 40.0001; longitude = -75.0 }

    /** This device's own profile, as the profile form leaves it. */
    private fun me(phone: String, nickname: String): Int {
        val id = guest(phone, nickname)
        // commit writes synchronously, so the view sees the profile as soon as it is shown. The
        // `self` update then matches the key used in show().
        prefs.edit().putString("buddyPhoneNumber", phone).putString("buddyNickname", nickname).commit()
        self.value = phone
        return id
    }

    private fun show() = compose.setContent {
        // Activity-result requests from the view go to photoPicker, whose picked list the photo
        // test fills beforehand.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides photoPicker) {
            // key(self.value) discards MyBuddiesView's remembered state and recomposes it whenever
            // the device's identity changes.
            key(self.value) { MyBuddiesView(entitlements) }
        }
    }

    private val photoPicker = PhotoPicker()

    @Test
    fun aNewProfileSeesAnotherGuestInHereNowAfterTheirCheckIn() {
        show()
        compose.onNodeWithText("Nickname").performTextInput("Ana")
        // The number is typed with punctuation, and the assertion below shows it is stored as its
        // ten digits only.
        compose.onNodeWithText("Phone number").performTextInput("(555) 010-0901")
        compose.onNodeWithText("Create Profile").performClick()
        compose.awaitText("Favorites")
        assertEquals("5550100901", prefs.getString("buddyPhoneNumber", null))

        guest("5550100902", "Ben")
        // The roster is refreshed after Ben's later check-in so the Here Now tab includes him.
        compose.onNodeWithText("Refresh").performClick()
        compose.onNodeWithText("Here Now").performClick()
        compose.awaitText("Ben")
    }

    @Test
    fun aSwipeMovesToTheNextTabAndUnblockingReloadsTheRoster() {
        val ana = me("5550100911", "Ana")
        val ben = guest("5550100912", "Ben")
        // The block pair is added straight into the stub, with Ana blocking Ben, so Here Now
        // offers Unblock for him.
        stub.buddies.blocks.add(ana to ben)
        show()
        compose.onNodeWithText("Favorites").assertIsSelected()

        // The swipe goes to the first scrollable node. Here Now being selected afterwards confirms
        // that a left swipe advanced the tab.
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeLeft() }
        compose.onNodeWithText("Here Now").assertIsSelected()
        compose.awaitText("Unblock")
        compose.onNodeWithText("Unblock").performClick()
        waitUntil { compose.onAllNodesWithText("Unblock").fetchSemanticsNodes().isEmpty() }
        // The stub's block list is empty, so the unblock reached the server. Ben stays listed
        // after the reload.
        assertTrue(stub.buddies.blocks.isEmpty())
        compose.onNodeWithText("Ben").assertExists()
    }

    @Test
    fun aCheckInOutsideTheRadiusIsRefusedAndDeletingTheProfileClearsIt() {
        me("5550100921", "Ana")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The device is placed 0.05° north of the venue, about 5.6 km away, so the check-in is
        // refused.
        setDeviceLocation(40.05, -75.0)
        show()
        compose.onNodeWithText("Check In").performClick()
        compose.awaitText("You must be at Harbor Lounge to check in.")

        compose.onNodeWithText("Delete Profile").performClick()
        // This second click is the confirmation dialog's Delete.
        compose.onNodeWithText("Delete").performClick()
        compose.awaitText("Create Profile")
        assertNull(prefs.getString("buddyPhoneNumber", null))
        // The stub's buddies map is keyed by phone, and the deleted profile's phone is gone from
        // it.
        assertTrue("5550100921" !in stub.buddies.buddies)
    }

    @Test
    fun aMessageReachesTheOtherGuestUnreadThenRead() {
        me("5550100931", "Ana")
        guest("5550100932", "Ben")
        show()
        compose.onNodeWithText("Here Now").performClick()
        compose.awaitText("Ben")
        compose.onNodeWithText("Ben").performClick()
        compose.onNodeWithText("Message").performTextInput("Hi Ben!")
        compose.onNodeWithText("Send").performClick()
        compose.awaitText("Hi Ben!")

        // Rewriting prefs and then `self` switches the device to Ben. The keyed rebuild shows
        // Ben's Messages list with Ana's thread unread.
        prefs.edit().putString("buddyPhoneNumber", "5550100932").putString("buddyNickname", "Ben").commit()
        self.value = "5550100932"
        compose.awaitText("1 unread")
        compose.onNodeWithText("Ana").performClick()
        compose.awaitText("Hi Ben!")
        compose.onNodeWithText("←").performClick()
        compose.awaitText("Messages")
        // Opening the thread and coming back to the list must clear its unread count.
        waitUntil { compose.onAllNodesWithText("1 unread").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Native graphics mode makes Bitmap creation and JPEG compression run real graphics code, so
     * the picked file holds a decodable image.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun aPhotoSentShowsAsAnImageBubbleAndBlockingFromTheRevealedRowRemovesTheThread() {
        val ana = me("5550100941", "Ana")
        val ben = guest("5550100942", "Ben")
        val photo = File(app.cacheDir, "chat.jpg")
        // The test writes a 24×24 ARGB image as a quality-90 JPEG into the cache directory.
        photo.outputStream().use { Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        photoPicker.picked.add(Uri.fromFile(photo))
        show()
        compose.onNodeWithText("Here Now").performClick()
        compose.awaitText("Ben")
        compose.onNodeWithText("Ben").performClick()
        compose.onNodeWithText("Photo").performClick()
        // The upload and render can take longer than the default wait, so this allows up to 10 s.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Chat photo")).fetchSemanticsNodes().isNotEmpty() }
        // single() requires exactly one stored message, and that message must carry an image id.
        assertTrue(stub.buddies.messages.single().imageId != null)

        compose.onNodeWithText("←").performClick()
        compose.awaitText("Ben")
        // A left swipe on the thread row reveals its Block action. The later Block click confirms
        // the dialog.
        compose.onNodeWithText("Ben").performTouchInput { swipeLeft() }
        compose.onNodeWithText("Block").performClick()
        compose.awaitText("Block Ben?")
        compose.onNodeWithText("Block").performClick()
        waitUntil { ana to ben in stub.buddies.blocks }
        compose.awaitText("No messages yet.")
        // After the block, the server returns no threads for Ana's phone.
        assertTrue(runWithMainLooper { BuddyApi.fetchThreads("5550100941") }.isEmpty())

        // A block the server refuses (no profile for that phone) leaves the row listed.
        val threads = mutableStateOf(listOf(BuddyThreadSummary(ben, "Ben", null, "Hi", 0L, 0)))
        // The phone 5550100949 was never registered, so the server refuses the block. The summary
        // therefore stays in the list.
        runWithMainLooper { blockAndRemoveThread("5550100949", threads.value[0], threads) }
        assertEquals(1, threads.value.size)
    }

    @Test
    fun aBuddyMessageFromTheOpenChatShowsThereWithNoBannerWhileOneFromAnotherBuddyRaisesOne() {
        val ana = me("5550100951", "Ana")
        val ben = guest("5550100952", "Ben")
        guest("5550100953", "Cara")
        // This points the notification streams at the stub.
        entitlements.notificationSSEUrl.value = "${stub.url}/sse/notifications"
        // The service is started for Ana's phone, so it subscribes to her device topic.
        val service = NotificationService(app, entitlements, "5550100951")
        show()
        compose.onNodeWithText("Here Now").performClick()
        compose.awaitText("Ben")
        compose.onNodeWithText("Ben").performClick()
        compose.awaitText("Message")
        // Opening Ben's chat records his id as the active chat, which the service checks before
        // raising a banner.
        assertEquals(ben, NotificationService.activeBuddyChatId)
        // The test waits for the device subscription before publishing so the messages are not
        // sent before anyone listens.
        waitUntil { stub.subscribers("notifications/device/5550100951") > 0 }

        runWithMainLooper { BuddyApi.sendMessage("5550100952", ana, "psst", null) }
        // Ben's message is sent first and Cara's second. The banner shows only Cara's, formatted
        // as nickname, colon, then message.
        runWithMainLooper { BuddyApi.sendMessage("5550100953", ana, "hello!", null) }
        waitUntil { service.currentNotification.value != null }
        assertEquals("Cara: hello!", service.currentNotification.value!!.message)
        // The open chat shows Ben's message without being left.
        compose.mainClock.advanceTimeBy(3_000)
        compose.awaitText("psst")
        service.cleanup()
    }
}
