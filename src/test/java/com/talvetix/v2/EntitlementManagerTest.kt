/*
 * Tests EntitlementManager.checkLicense against two MockWebServers acting as the primary and
 * backup hosts, whose bases go into system properties just before the manager is built. Responses
 * are queued in order, and each test then reads the servers' request logs and the manager's state
 * values. The cases cover a nested entitlements object overriding top-level flags and values,
 * failover to the backup after three primary failures, and the Failed status with features off
 * when BackendStub answers.
 */
package com.talvetix.v2

import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class EntitlementManagerTest {
    private val primary = MockWebServer()
    private val backup = MockWebServer()

    @Before
    fun setUp() = giveDeviceInternet()

    @After
    fun tearDown() {
        primary.shutdown()
        backup.shutdown()
        System.clearProperty("buddies.server")
        System.clearProperty("buddies.backup")
    }

    /**
     * The properties are set before construction so both hosts are already in place when the
     * manager is made.
     */
    private fun manager(primaryUrl: String, backupUrl: String): EntitlementManager {
        System.setProperty("buddies.server", primaryUrl)
        System.setProperty("buddies.backup", backupUrl)
        return EntitlementManager(ApplicationProvider.getApplicationContext())
    }

    /**
     * This trims the root URL's trailing slash, so the recorded path starts with the app's own
     * path.
     */
    private fun MockWebServer.base() = url("/").toString().trimEnd('/')

    @Test
    fun primaryAnswerSetsFlagsAndConfigWithNestedEntitlementsWinning() {
        // The nested block uses short keys, so trivia and merch become true there.
        // redeemPointValue is 75 at top level but 100 in the nested block, and 100 is what the
        // manager keeps.
        primary.enqueue(MockResponse().setBody("""
            {"selfieEnabled": true, "triviaEnabled": true, "eventsEnabled": true, "myBuddiesEnabled": true,
             "redeemPointValue": 75, "establishmentLat": 40.5, "establishmentLng": -74.25,
             "eventsUrl": "http://127.0.0.1:1/events.json",
             "triviaAPI": {"baseUrl": "http://127.0.0.1:1/trivia", "join_team": {"enabled": true, "max_team_size": 4}},
             "entitlements": {"trivia": true, "merch": true, "redeemPointValue": 100}}
        """))
        val manager = manager(primary.base(), backup.base())

        runWithMainLooper { manager.checkLicense() }

        // takeRequest returns the first recorded request, which is the only call the primary
        // received.
        assertEquals("/apps/buddies/check_entitlements.php", primary.takeRequest().path)
        assertEquals(EntitlementManager.ConnectionStatus.Connected, manager.connectionStatus.value)
        assertFalse(manager.hasNetworkError.value)
        // The nested block turns selfie off (missing there) and merch on; trivia stays on.
        assertFalse(manager.isSelfieEnabled.value)
        assertTrue(manager.isMerchEnabled.value)
        assertTrue(manager.isTriviaEnabled.value)
        // Keys the nested block lacks keep the top-level value.
        assertTrue(manager.isEventsEnabled.value)
        assertTrue(manager.isMyBuddiesEnabled.value)
        assertEquals(100, manager.redeemPointValue.value)
        // A delta of 0.0 demands the exact coordinate.
        assertEquals(40.5, manager.establishmentLat.value!!, 0.0)
        assertEquals("http://127.0.0.1:1/events.json", manager.eventsUrl.value)
        assertEquals("http://127.0.0.1:1/trivia", manager.triviaAPIBaseUrl.value)
        assertTrue(manager.triviaJoinTeamEnabled.value)
        assertEquals(4, manager.triviaJoinTeamMaxSize.value)
        // The backup is never contacted when the primary answers.
        assertEquals(0, backup.requestCount)
    }

    @Test
    fun threeFailedPrimaryTriesFallOverToTheBackup() {
        // Exactly three 500s are queued. The counts of 3 and 1 below show the manager tries the
        // primary three times and then asks the backup once.
        repeat(3) { primary.enqueue(MockResponse().setResponseCode(500)) }
        backup.enqueue(MockResponse().setBody("""{"loyaltyEnabled": true}"""))
        val manager = manager(primary.base(), backup.base())

        runWithMainLooper { manager.checkLicense() }

        assertEquals(3, primary.requestCount)
        assertEquals(1, backup.requestCount)
        assertTrue(manager.isLoyaltyEnabled.value)
        assertEquals(EntitlementManager.ConnectionStatus.Connected, manager.connectionStatus.value)
    }

    @Test
    fun licenceStandInRefusesSoTheCheckFailsWithEveryFeatureLocked() {
        val stub = BackendStub().start()
        try {
            // The same stub serves as both primary and backup, so failover cannot rescue the
            // check.
            val manager = manager(stub.url, stub.url)
            runWithMainLooper { manager.checkLicense() }

            assertEquals(EntitlementManager.ConnectionStatus.Failed, manager.connectionStatus.value)
            assertTrue(manager.hasNetworkError.value)
            // The check fails if any one of these flags is on.
            assertFalse(manager.isTriviaEnabled.value || manager.isLoyaltyEnabled.value || manager.isSelfieEnabled.value)
        } finally {
            stub.stop()
        }
    }
}
