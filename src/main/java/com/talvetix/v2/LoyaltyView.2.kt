package com.talvetix.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Loyalty screen: a card that shows the saved loyalty number as locked,
// or an editable phone field with a button that locks the number.
@Composable
fun LoyaltyView(
    onLoyaltyNumberSaved: (String) -> Unit = {},
    showToolbar: Boolean = true
) {
    // Read headerAccent so this screen recomposes when it changes.
    BaseUrlManager.headerAccent

    var isLoyaltyNumberLocked by remember { mutableStateOf(false) }
    var savedLoyaltyPhone by remember { mutableStateOf("") }
    var loyaltyPhoneInput by remember { mutableStateOf("") }
    var shouldLockLoyaltyNumber by remember { mutableStateOf(false) }
    var showMerchantSelectionScreen by remember { mutableStateOf(false) }
    var isUserLoggedIn by remember { mutableStateOf(false) }
    var fetchLoyaltyFragment by remember { mutableStateOf(false) }
    var freshLoyaltyPhone by remember { mutableStateOf<String?>(null) }

    // A blank or whitespace-only member code counts as none and leaves the field editable.
    fun loadSavedLoyaltyPhone() {
        val memberCode = PrefsHelper.getMemberCodeNow().trim()
        if (memberCode.isNotEmpty()) {
            savedLoyaltyPhone = memberCode
            isLoyaltyNumberLocked = true
        } else {
            savedLoyaltyPhone = ""
            isLoyaltyNumberLocked = false
        }
    }

    fun lockLoyaltyNumber() {
        // onLoyaltyNumberSaved is called only when a lock actually happens, never on load from
        // preferences.
        if (savedLoyaltyPhone.isNotEmpty() && savedLoyaltyPhone.length == 10) {
            isLoyaltyNumberLocked = true
            onLoyaltyNumberSaved(savedLoyaltyPhone)
        }
    }

    // Check if already logged in and fetch loyalty
    LaunchedEffect(Unit) {
        // Load the stored code first so a saved number shows locked before any profile fetch.
        loadSavedLoyaltyPhone()

        // Check if logged in
        isUserLoggedIn = PrefsHelper.isUserLoggedInNow()

        // If logged in, fetch fresh loyalty value from profile
        if (isUserLoggedIn) {
            fetchLoyaltyFragment = true

            // The flag is cleared in the callback on success and on failure. A failed result
            // changes nothing else.
            BLoyaltyFetchers.fetchLoyaltyIfNeeded(staleSeconds = 600L) { result ->
                fetchLoyaltyFragment = false

                if (result.isSuccess) {
                    freshLoyaltyPhone = result.getOrNull()
                    freshLoyaltyPhone?.let { phone ->
                        if (phone.isNotEmpty() && phone != "0") {
                            showMerchantSelectionScreen = true
                        }
                    }
                }
            }
        } else {
            // When logged out, clear the fetched value so merchant selection cannot open from an
            // old result.
            fetchLoyaltyFragment = false
            freshLoyaltyPhone = null
        }
    }

    // The button only raises a flag. The copy and the lock happen in this effect.
    LaunchedEffect(shouldLockLoyaltyNumber) {
        if (shouldLockLoyaltyNumber) {
            savedLoyaltyPhone = loyaltyPhoneInput
            // Locking needs exactly 10 characters of raw input. The button counts only digits (at
            // least 10), so input with separators or more than 10 digits enables the button but
            // leaves the card editable.
            if (savedLoyaltyPhone.length == 10) {
                lockLoyaltyNumber()
            }
            // Resetting the key lets the next press change it back to true and relaunch this
            // effect. The relaunch caused by the reset does nothing because the flag is false.
            shouldLockLoyaltyNumber = false
        }
    }

    // Merchant selection replaces the whole card view. Closing it brings the card back with its
    // state kept.
    if (showMerchantSelectionScreen) {
        // Uses the same empty and "0" filter as the fetch, so the screen gets null rather than
        // "0".
        val loyaltyNumber = freshLoyaltyPhone?.takeIf { it.isNotEmpty() && it != "0" }
            ?: null
        MerchantSelectionScreen(
            onMerchantSelected = { merchantId ->
                // Handle merchant selection - detected automatically from storeCode in MerchantSelectionScreen
            },
            onClose = {
                showMerchantSelectionScreen = false
            },
            fetchedLoyaltyNumber = loyaltyNumber
        )
    } else {
        Column(modifier = Modifier.fillMaxSize()) {
            // Toolbar
            val bgAccent = Color(0xFF186D38)

            if (showToolbar) {
                // Tablet layouts skip status bar padding. Other layouts pad so the toolbar clears
                // the status bar.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(bgAccent)
                        .then(
                            if (isTabletLayout())
                                Modifier
                            else
                                Modifier.statusBarsPadding()
                        )
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "My Buddies",
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        fontSize = 20.sp
                    )
                }
            }

            // Content
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = bgAccent.copy(alpha = 0.1f))
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Your Loyalty Number",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 12.dp)
                    )

                    // The locked view shows savedLoyaltyPhone. The field only edits
                    // loyaltyPhoneInput until a lock copies it over.
                    if (!isLoyaltyNumberLocked) {
                        // Input mode - show text field
                        OutlinedTextField(
                            value = loyaltyPhoneInput,
                            onValueChange = {
                                loyaltyPhoneInput = it
                            },
                            label = { Text("Enter Loyalty Number")  },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                        )

                        // Only Lock Button
                        Button(
                            onClick = { shouldLockLoyaltyNumber = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp),
                            enabled =  loyaltyPhoneInput.filter { it.isDigit() }.length >= 10,
                            shape = RoundedCornerShape(25.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF2196F3)
                            )
                        ) {
                            Text("Lock Now")
                        }
                    } else {
                        // Show locked number
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Lock,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Color(0xFF4CAF50)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                formatPhoneForDisplay(savedLoyaltyPhone),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                            // The weighted spacer takes the leftover width, pushing "Locked" to
                            // the trailing edge.
                            Spacer(Modifier.weight(1f))
                            Text(
                                "Locked",
                                fontSize = 12.sp,
                                color = Color(0xFF4CAF50)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Needs at least 9 characters, or substring throws. For example "1234567890" shows as "88 1234
 * 56789": four characters, then the next five, after the fixed "88" prefix.
 */
private fun formatPhoneForDisplay(phone: String): String {
    // Format as 88 XXXX XXXXX
    return "88 ${phone.substring(0, 4)} ${phone.substring(4, 9)}"
}
