package com.talvetix.v2

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.location.FusedLocationProviderClient
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/**
 * Check-in card body for a ColumnScope caller. All outcome state is written back through the
 * passed MutableState holders.
 */
@Composable
private fun ColumnScope.checkInCardContent(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    locationClient: FusedLocationProviderClient,
    isCheckingIn: MutableState<Boolean>,
    checkInError: MutableState<String?>,
    checkInSuccess: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    entitlementManager: EntitlementManager,
    coroutineScope: CoroutineScope,
    adminPubkey: String,
    isLoading: MutableState<Boolean>,
    prefs: SharedPreferences,
    okHttpClient: OkHttpClient,
    currentPoints: MutableState<Int?>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Check In",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 12.dp)
        )
        
        // Keyed on the collaborators only. The MutableState holders are passed as objects, so
        // handleCheckIn gets the holders themselves and reads their values when it runs, not when
        // the lambda is built.
        val checkInAction = remember(
            context, launcher, locationClient,
            entitlementManager, coroutineScope, adminPubkey,
            okHttpClient, prefs
        ) {
            { handleCheckIn(
                context = context,
                launcher = launcher,
                locationClient = locationClient,
                isCheckingIn = isCheckingIn,
                checkInError = checkInError,
                checkInSuccess = checkInSuccess,
                successMessage = successMessage,
                entitlementManager = entitlementManager,
                coroutineScope = coroutineScope,
                adminPubkey = adminPubkey,
                isLoading = isLoading,
                prefs = prefs,
                okHttpClient = okHttpClient,
                currentPoints = currentPoints
            )}
        }
        
        // Check if at max
        val isAtMax = currentPoints.value.let { (it ?: 0) >= entitlementManager.loyaltyMaxPoints.value }
        
        // A null balance counts as 0, so the button stays enabled before points load. The >=
        // comparison disables it at the limit, e.g. max 10 with 10 points is disabled.
        Button(
            onClick = checkInAction,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading.value && !isAtMax
        ) {
            // The spinner replaces the label while loading, so the button keeps its size.
            if (isLoading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color.White
                )
            } else {
                Text("Check In to Earn Points")
            }
        }
        
        // Show warning if at max
        if (isAtMax) {
            // Shown only when the button is disabled at the limit, to explain why it cannot be
            // pressed.
            Text(
                text = "Maximum points reached! Redeem to continue earning.",
                fontSize = 12.sp,
                color = Color(0xFFFFA500), // Orange warning color
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
