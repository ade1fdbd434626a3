/*
 * Renders a scrolling column read from EntitlementManager and NotificationService state values, so
 * the menu recomposes when flags or the connection status change. Each feature goes through
 * menuEntry, which turns its flag into an enabled or locked button; the failure banner appears
 * only while hasNetworkError is true and hands the retry to the caller through onRefresh.
 */
package com.talvetix.v2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One entry per feature, usable only while its entitlement flag is on (locked otherwise); Debug
 * always. A failed entitlement check says so and offers the re-check.
 */
@Composable
fun MainMenuView(
    entitlementManager: EntitlementManager,
    notificationService: NotificationService,
    onTrivia: () -> Unit,
    onMerch: () -> Unit,
    onSelfie: () -> Unit,
    onLoyalty: () -> Unit,
    onEvents: () -> Unit,
    onStaff: () -> Unit,
    onMyBuddies: () -> Unit,
    onBuddiesTV: () -> Unit,
    onDebug: () -> Unit,
    onRefresh: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Welcome", style = MaterialTheme.typography.headlineSmall)
        // connectionStatus is shown as it stands; its text comes from NotificationService.
        Text("Live updates: ${notificationService.connectionStatus.value}", color = Color.Gray)
        // The banner sits above the entries and only calls onRefresh; the re-check itself is up to
        // the caller.
        if (entitlementManager.hasNetworkError.value) {
            Text("Couldn't reach the venue's server, so features are locked.", color = Color.Red, modifier = Modifier.padding(top = 8.dp))
            OutlinedButton(onClick = onRefresh) { Text("Try Again") }
        }
        menuEntry("Trivia", entitlementManager.isTriviaEnabled.value, onTrivia)
        menuEntry("Events", entitlementManager.isEventsEnabled.value, onEvents)
        menuEntry("Loyalty", entitlementManager.isLoyaltyEnabled.value, onLoyalty)
        menuEntry("My Buddies", entitlementManager.isMyBuddiesEnabled.value, onMyBuddies)
        menuEntry("Buddies TV", entitlementManager.isBuddiesTVEnabled.value, onBuddiesTV)
        menuEntry("Selfie", entitlementManager.isSelfieEnabled.value, onSelfie)
        menuEntry("Merch", entitlementManager.isMerchEnabled.value, onMerch)
        menuEntry("Meet the Staff", entitlementManager.isStaffEnabled.value, onStaff)
        // Given a constant true, so Debug stays reachable even when every flag is off or the check
        // failed.
        menuEntry("Debug", true, onDebug)
    }
}

/**
 * A disabled Button ignores taps, so a locked entry never calls onClick; the lock icon is the cue
 * besides the disabled colours.
 */
@Composable
private fun menuEntry(title: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!enabled) Icon(Icons.Filled.Lock, contentDescription = "Locked", modifier = Modifier.size(16.dp).padding(end = 4.dp))
            Text(title)
        }
    }
}
