/*
 * Runs LoyaltyView against BackendStub's loyalty accounts, using an EntitlementManager placed at
 * fixed venue coordinates and a NotificationService passed through to the view. A test either
 * walks enrolment through the UI (phone, terms, PIN) or pre-seeds a locked enrolment with
 * enrolled(), which writes both the stub's account and the LoyaltyPrefs keys. Each test then
 * checks the shown text together with the stub's balance, PIN and attempt counts. The cases cover
 * PIN lockout, location-checked check-in, redemption bounds and the loyalty number card.
 */
package com.talvetix.v2

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import stubs.LoyaltyStub

@RunWith(RobolectricTestRunner::class)
class LoyaltyTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stub = BackendStub().start()
    private val entitlements = EntitlementManager(app).apply {
        establishmentLat.value = 40.0
        establishmentLng.value = -75.0
    }
    /**
     * The service is created with the test instance, and tearDown cleans it up before it stops the
     * stub.
     */
    private val service = NotificationService(app, entitlements)
    private val prefs = app.getSharedPreferences("LoyaltyPrefs", Context.MODE_PRIVATE)

    init {
        // This runs after the fields above, so the stub's URL exists before any setContent.
        System.setProperty("buddies.server", stub.url)
    }

    @After
    fun tearDown() {
        service.cleanup()
        stub.stop()
        System.clearProperty("buddies.server")
    }

    /**
     * Every call composes the view with this instance's manager and service.
     */
    private fun show() = compose.setContent { LoyaltyView(entitlements, service) }

    private fun startEnrolment(typed: String) {
        show()
        compose.onNodeWithText("Phone number").performTextReplacement(typed)
        compose.onNodeWithText("Continue").performClick()
        // Each enrolment starts the same way: the number is entered, Continue is pressed, and the
        // terms are accepted.
        compose.onNodeWithText("I Agree & Continue").performClick()
    }

    /** A locked enrolment as the PIN step leaves it, with the stand-in's account. */
    private fun enrolled(phone: String, balance: Int) {
        // The account's PIN is "1234", and its balance is set after construction.
        stub.loyalty.accounts[phone] = LoyaltyStub.Account("1234").also { it.balance = balance }
        // commit writes synchronously, so a view composed next finds the number already locked.
        prefs.edit().putString("loyaltyPhoneNumber", phone).putBoolean("loyaltyPhoneNumberLocked", true).commit()
    }

    @Test
    fun enrollingWithANewPinLocksTheNormalizedNumberThenTheBalanceShows() {
        // The number is typed with +1, spaces and punctuation, and it is stored below as
        // 5550100601.
        startEnrolment("+1 (555) 010-0601")

        compose.awaitText("Create Your 4-Digit PIN")
        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Confirm PIN").performTextInput("1234")
        compose.onNodeWithText("Set PIN & Lock Account").performClick()

        // For 5550100601 the card shows 88 5550 10060, which does not include the number's last
        // digit.
        compose.awaitText("88 5550 10060")
        assertEquals("5550100601", prefs.getString("loyaltyPhoneNumber", null))
        assertTrue(prefs.getBoolean("loyaltyPhoneNumberLocked", false))
        // The stub stored the PIN chosen here against the normalised number.
        assertEquals("1234", stub.loyalty.accounts.getValue("5550100601").pin)
        compose.onNodeWithText("Check Balance").performScrollTo().performClick()
        // A new account starts at 0 of 20 points.
        compose.awaitText("0 / 20 Points")
    }

    @Test
    fun wrongPinsCountDownThenTheAccountLocks() {
        // Starting from 3 attempts, the wrong PINs count down to 2, then 1, and the third wrong
        // one locks the account.
        stub.loyalty.accounts["5550100602"] = LoyaltyStub.Account("4321").also { it.attemptsLeft = 3 }
        startEnrolment("5550100602")
        compose.awaitText("Enter Your PIN")

        fun tryPin(pin: String) {
            compose.onNodeWithText("PIN").performTextReplacement(pin)
            compose.onNodeWithText("Unlock Account").performClick()
        }
        tryPin("1111")
        compose.awaitText("Invalid PIN. 2 attempts remaining.")
        tryPin("2222")
        compose.awaitText("Invalid PIN. 1 attempt remaining.")
        tryPin("3333")
        compose.awaitText("Too many incorrect attempts. This account is locked.")

        // Cancelling and entering the same number again reaches the locked state without any PIN
        // prompt.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("I Agree & Continue").performClick()
        compose.awaitText("This account is temporarily locked")
    }

    @Test
    fun checkInCountsInsideTheRadiusAndIsRefusedOutsideOrWithoutALocation() {
        enrolled("5550100603", 0)
        // Permission is granted but no device location has been set yet, so the first check-in
        // cannot find a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        show()

        compose.onNodeWithText("Check In to Earn Points").performClick()
        compose.awaitText("Unable to determine your location.")
        compose.onNodeWithText("OK").performClick()

        // 40.0003 is about 33 m from the venue, inside the radius. 40.01, used below, is about 1.1
        // km away, and that check-in leaves the balance at 1.
        setDeviceLocation(40.0003, -75.0)
        compose.onNodeWithText("Check In to Earn Points").performClick()
        compose.awaitText("Checked in! +1 point")
        assertEquals(1, stub.loyalty.accounts.getValue("5550100603").balance)
        compose.onNodeWithText("OK").performClick()

        setDeviceLocation(40.01, -75.0)
        compose.onNodeWithText("Check In to Earn Points").performClick()
        compose.awaitText("You must be at the establishment during business hours to check in.")
        assertEquals(1, stub.loyalty.accounts.getValue("5550100603").balance)
    }

    @Test
    fun redeemingMoreThanTheBalanceIsRefusedBeforeAnyRequest() {
        enrolled("5550100604", 3)
        show()
        compose.onNodeWithText("Check Balance").performScrollTo().performClick()
        compose.awaitText("3 / 20 Points")

        // Typing 5 is enough to show a preview of "= $5", even though the balance is only 3.
        compose.onNodeWithText("Points to redeem").performScrollTo().performTextInput("5")
        compose.awaitText("= $5")
        compose.onNodeWithText("Redeem").performScrollTo().performClick()

        // The balance is 3, so the valid range is 1 to 3. The stub's unchanged balance shows no
        // request was sent.
        compose.awaitText("Please enter a valid amount (1 to 3 points).")
        assertEquals(3, stub.loyalty.accounts.getValue("5550100604").balance)
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Points to redeem").performScrollTo().performTextReplacement("2")
        compose.onNodeWithText("Redeem").performScrollTo().performClick()
        compose.awaitText("Redemption Complete!")
        // 3 − 2 leaves a balance of 1, which is also what the completion text reports.
        assertEquals(1, stub.loyalty.accounts.getValue("5550100604").balance)
        assertTrue(compose.onAllNodesWithText("New Balance: 1 points", substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun numberCardLocksATypedNumberAndShowsASavedLockedOneAtOnceThenTheMerchantPick() {
        val saved = mutableListOf<String>()
        val phase = mutableStateOf(0)
        // Composed without a manager or service, and keyed on phase so the test can rebuild it
        // after seeding prefs.
        compose.setContent { key(phase.value) { LoyaltyView(onLoyaltyNumberSaved = { saved.add(it) }) } }

        compose.onNodeWithText("Enter Loyalty Number").performTextInput("5550100701")
        compose.onNodeWithText("Lock Now").performClick()
        compose.awaitText("88 5550 10070")
        compose.onNodeWithText("Locked").assertExists()
        // The callback received the typed number exactly once, when it was locked.
        assertEquals(listOf("5550100701"), saved)

        enrolled("5550100702", 4)
        // After enrolled() writes prefs, bumping the phase rebuilds the view. The card still shows
        // the earlier locked number, while the seeded account's number is listed separately.
        phase.value = 1
        compose.awaitText("88 5550 10070")
        compose.awaitText("Loyalty number: 5550100702")
        compose.onNodeWithText("Buddies").performClick()
        compose.awaitText("Your Loyalty Number")
        compose.onNodeWithText("Locked").assertExists()
        // Still one entry, so neither the rebuild nor picking Buddies invoked the callback.
        assertEquals(listOf("5550100701"), saved)
    }
}
