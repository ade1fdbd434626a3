package com.talvetix.v2

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

@Composable
private fun RowScope.checkBalanceLabel(isLoadingBalance: MutableState<Boolean>) {
    // While loading, the spinner takes the place of the label. It is white so it shows on the
    // button's filled background.
    if (LoyaltyView_lambda_18(isLoadingBalance)) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
    } else {
        Text("Check Balance")
    }
}

@Composable
private fun phoneConfirmationContent(manager: EntitlementManager, context: Context, phoneState: MutableState<String>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The formatted number is only shown to the user. The raw phone string is what the PIN
        // flow receives.
        Text(
            formatPhoneForDisplay(LoyaltyView_lambda_9(phoneState)),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 8.dp)
        )
        Text("This number cannot be changed later. By confirming, you agree to the terms and conditions of the Buddies Loyalty Program.")
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(manager.loyaltyTermsURL.value)))
        }) {
            Text("Read Terms and Conditions")
        }
    }
}

@Composable
private fun pinStartButton(
    phone: String,
    scope: CoroutineScope,
    client: OkHttpClient,
    showPinDialog: MutableState<Boolean>,
    pinState: MutableState<String?>,
    newPinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    errorMessage: MutableState<String?>,
    isBusy: MutableState<Boolean>,
    isDone: MutableState<Boolean>,
    isFlowActive: MutableState<Boolean>,
    isLocked: MutableState<Boolean>,
) {
    // One tap both accepts the terms shown above and starts the PIN flow.
    Button(
        onClick = {
            confirmAndStartPinFlow(showPinDialog, phone, scope, pinState, newPinState, confirmPinState, errorMessage, isBusy, client, isDone, isFlowActive, isLocked)
        },
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
    ) { Text("I Agree & Continue") }
}

@Composable
private fun cancelPinButton(showPinDialog: MutableState<Boolean>) {
    TextButton(onClick = {
        hidePinDialog(showPinDialog)
    }) { Text("Cancel") }
}

@Composable
private fun pinStatusText(statusText: MutableState<String>) {
    Text(LoyaltyView_lambda_27(statusText))
}

@Composable
private fun closeRedeemButton(showRedeemDialog: MutableState<Boolean>) {
    Button(onClick = { closeRedeemDialog(showRedeemDialog) }) { Text("OK") }
}

@Composable
private fun RowScope.redeemButtonLabel(isRedeeming: MutableState<Boolean>) {
    if (LoyaltyView_lambda_24(isRedeeming)) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
    } else {
        Text("Redeem")
    }
}

private fun closeRedeemDialog(showRedeemDialog: MutableState<Boolean>) {
    LoyaltyView_lambda_31(showRedeemDialog, false)
}

private fun hidePinDialog(showPinDialog: MutableState<Boolean>) {
    LoyaltyView_lambda_13(showPinDialog, false)
}

// Fraction of the maximum loyalty points reached; missing points count as zero.
private fun loyaltyProgress(manager: EntitlementManager, pointsState: MutableState<Int?>): Float {
    // A null points value, which occurs before any balance has been loaded, counts as 0, so
    // progress starts at 0 rather than failing.
    val current = LoyaltyView_lambda_15(pointsState) ?: 0
    val max = manager.loyaltyMaxPoints.value
    // Float division never throws here: a max of 0 gives NaN with 0 points and Infinity otherwise.
    // Results are not clamped, so 150 of 600 gives 0.25 and 900 of 600 gives 1.5.
    return current.toFloat() / max
}

private fun onPhoneChanged(phoneState: MutableState<String>, newValue: String) {
    LoyaltyView_lambda_34(phoneState, newValue)
}

private fun confirmAndStartPinFlow(
    showPinDialog: MutableState<Boolean>,
    phone: String,
    scope: CoroutineScope,
    pinState: MutableState<String?>,
    newPinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    errorMessage: MutableState<String?>,
    isBusy: MutableState<Boolean>,
    client: OkHttpClient,
    isDone: MutableState<Boolean>,
    isFlowActive: MutableState<Boolean>,
    isLocked: MutableState<Boolean>,
) {
    // Hides the confirmation dialog before the PIN flow starts, so the flow's state changes take
    // place with that dialog already gone.
    hidePinDialog(showPinDialog)
    LoyaltyView_startPinFlow(phone, scope, pinState, newPinState, confirmPinState, errorMessage, isBusy, client, isDone, isFlowActive, isLocked)
}

private fun redeemFromPinPrompt(
    isNewPin: Boolean,
    phone: String,
    scope: CoroutineScope,
    showPinDialog: MutableState<Boolean>,
    pinState: MutableState<String?>,
    newPinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    errorMessage: MutableState<String?>,
    isBusy: MutableState<Boolean>,
    rewardPoints: Int,
    manager: EntitlementManager,
    client: OkHttpClient,
    showRedeemDialog: MutableState<Boolean>,
) {
    LoyaltyView_redeemPoints(isNewPin, phone, scope, showPinDialog, pinState, newPinState, confirmPinState, errorMessage, isBusy, rewardPoints, manager, client, showRedeemDialog)
}

// Clears the PIN inputs and error once the PIN step is no longer active.
private fun resetPinFieldsIfInactive(
    isPinStepActive: MutableState<Boolean>,
    pinState: MutableState<String?>,
    newPinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    // Resets only while the PIN step is inactive. While it is active, entered digits and the error
    // message are kept.
    if (!LoyaltyView_lambda_45(isPinStepActive)) {
        // The current PIN goes back to null, not to an empty string. New and confirm PINs use
        // non-null strings and are emptied instead.
        LoyaltyView_lambda_37(pinState, null)
        LoyaltyView_lambda_40(newPinState, "")
        LoyaltyView_lambda_43(confirmPinState, "")
        LoyaltyView_lambda_49(errorMessage, null)
    }
}

@Composable
private fun pinPromptTitle(isCreatingPin: Boolean) {
    Text(if (isCreatingPin) "Create Your 4-Digit PIN" else "Enter Your PIN")
}
