/*
 * Builds the shared entitlement and notification services, starts a license check in the
 * background, and drives all navigation through one Compose string state that picks which screen
 * to draw. Screens report back only through callbacks that change that state or store trivia
 * results for the answer screen. Phone numbers held in Compose state are pushed into the
 * notification service whenever they change. The service's banner is drawn above every screen. The
 * service is kept as an activity field so onDestroy can release it.
 */
package com.talvetix.v2

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Declared lateinit because it is built from the application inside onCreate. onDestroy checks
     * isInitialized so a destroy before assignment does not throw.
     */
    private lateinit var notificationService: NotificationService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val entitlementManager = EntitlementManager(applicationContext)
        notificationService = NotificationService(application, entitlementManager)
        // Launched on lifecycleScope, so the check is cancelled if the activity is destroyed.
        // setContent below runs without waiting for it to finish.
        lifecycleScope.launch { entitlementManager.checkLicense() }

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // Screen names are plain strings. A name not matched in the when below
                            // draws nothing except the banner overlay.
                            var currentScreen by remember { mutableStateOf("Splash") }
                            var captainPhoneNumber by remember { mutableStateOf("") }
                            var triviaDevicePhoneNumber by remember { mutableStateOf("") }
                            var triviaResult by remember { mutableStateOf(true) }
                            val loyaltyPrefs = remember { application.getSharedPreferences("LoyaltyPrefs", Context.MODE_PRIVATE) }
                            val buddyPrefs = remember { application.getSharedPreferences("BuddyPrefs", Context.MODE_PRIVATE) }
                            // Seeded once from LoyaltyPrefs. After that, remember keeps the value
                            // across recompositions, and it changes only through the effect below.
                            var loyaltyPhoneNumber by remember {
                                mutableStateOf(loyaltyPrefs.getString("loyaltyPhoneNumber", "") ?: "")
                            }

                            // Re-read loyalty phone number when returning to MainMenu
                            LaunchedEffect(currentScreen) {
                                // The effect restarts on every screen change, so arriving at
                                // MainMenu picks up any number written to LoyaltyPrefs while
                                // another screen was shown.
                                if (currentScreen == "MainMenu") {
                                    val fresh = loyaltyPrefs.getString("loyaltyPhoneNumber", "") ?: ""
                                    if (fresh != loyaltyPhoneNumber) {
                                        loyaltyPhoneNumber = fresh
                                    }
                                }
                            }

                            // Sync phone numbers to notification service
                            LaunchedEffect(triviaDevicePhoneNumber) {
                                // Runs at first composition with the empty initial value, then
                                // again each time the trivia screen reports a new device number.
                                notificationService.updatePhoneNumber(triviaDevicePhoneNumber)
                            }
                            LaunchedEffect(loyaltyPhoneNumber) {
                                notificationService.updateLoyaltyPhoneNumber(loyaltyPhoneNumber)
                            }

                            // Back button returns to main menu (except on Splash and MainMenu)
                            if (currentScreen != "Splash" && currentScreen != "MainMenu") {
                                // The handler is registered only while the condition holds. On
                                // Splash and MainMenu, back presses fall through to the default
                                // activity behaviour.
                                BackHandler {
                                    currentScreen = "MainMenu"
                                }
                            }

                            when (currentScreen) {
                                "Splash" -> SplashScreenView(entitlementManager) {
                                    // Reads the current value at the moment the splash finishes,
                                    // so it reflects whatever the background license check has
                                    // loaded by then.
                                    val wn = entitlementManager.whatsNew.value
                                    val acknowledgedId = buddyPrefs.getInt("whatsNewAckId", 0)
                                    // For example, with whatsNew id 3, enabled and two bullets,
                                    // and a stored ack of 0, this goes to WhatsNew; once
                                    // acknowledged the stored ack is 3, so later launches go
                                    // straight to MainMenu. Because the ack defaults to 0, an item
                                    // whose id is 0 is never shown.
                                    currentScreen = if (wn != null && wn.enabled && wn.bullets.isNotEmpty() && wn.id != acknowledgedId) "WhatsNew" else "MainMenu"
                                }
                                "MainMenu" -> MainMenuView(
                                    entitlementManager,
                                    notificationService,
                                    { currentScreen = "Trivia" },
                                    { currentScreen = "Merch" },
                                    { currentScreen = "Selfie" },
                                    { currentScreen = "Loyalty" },
                                    { currentScreen = "Events" },
                                    { currentScreen = "Staff" },
                                    { currentScreen = "MyBuddies" },
                                    { currentScreen = "BuddiesTV" },
                                    { currentScreen = "Debug" },
                                    { lifecycleScope.launch { entitlementManager.checkLicense() } }
                                )
                                "Trivia" -> TriviaView(
                                    { captainPhone, devicePhone, result ->
                                        captainPhoneNumber = captainPhone
                                        // Assigning the device number also restarts the sync
                                        // effect above, so the notification service gets it as
                                        // soon as trivia ends.
                                        triviaDevicePhoneNumber = devicePhone
                                        triviaResult = result
                                        // The results are stored before the screen switch, so the
                                        // recomposition that draws TriviaAnswer already sees them.
                                        currentScreen = "TriviaAnswer"
                                    },
                                    entitlementManager
                                )
                                "Events" -> EventsView(entitlementManager) { currentScreen = "Trivia" }
                                "Loyalty" -> LoyaltyView(entitlementManager, notificationService)
                                "Merch" -> MerchView()
                                "Selfie" -> SelfieView()
                                "Staff" -> MeetTheStaffView(entitlementManager)
                                "BuddiesTV" -> BuddiesTVView(entitlementManager)
                                "MyBuddies" -> MyBuddiesView(entitlementManager)
                                "Debug" -> DebugView(entitlementManager, notificationService) { currentScreen = "MainMenu" }
                                "WhatsNew" -> {
                                    // Read again here because the value checked on the splash
                                    // screen could have become null since.
                                    val wn = entitlementManager.whatsNew.value
                                    if (wn != null) {
                                        WhatsNewView(wn) {
                                            // Storing this id makes the check on the splash screen
                                            // skip the same item on later launches. apply writes
                                            // the preference asynchronously.
                                            buddyPrefs.edit().putInt("whatsNewAckId", wn.id).apply()
                                            currentScreen = "MainMenu"
                                        }
                                    } else {
                                        // No whats-new data available — skip
                                        LaunchedEffect(Unit) { currentScreen = "MainMenu" }
                                    }
                                }
                                "TriviaAnswer" -> TriviaAnswerView(
                                    captainPhoneNumber,
                                    entitlementManager,
                                    triviaDevicePhoneNumber,
                                    triviaResult
                                )
                            }
                        }

                        // Notification banner overlay — always on top
                        NotificationBannerView(notificationService)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skips cleanup if onCreate never got far enough to assign the service.
        if (::notificationService.isInitialized) {
            notificationService.cleanup()
        }
    }
}
