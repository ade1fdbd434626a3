package com.talvetix.v2

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

@Composable
private fun ColumnScope.PinInputField(
    label: @Composable () -> Unit,
    value: String,
    onValueChange: Function1<String, Unit>,
    enabled: Boolean,
) {
    // The NumberPassword keyboard is only a hint, since pasted text or a hardware keyboard can
    // still deliver other characters. Callers filter the text in onValueChange.
    OutlinedTextField(
      value = value,
      onValueChange = onValueChange,
      label = label,
      singleLine = true,
      enabled = enabled,
      visualTransformation = PasswordVisualTransformation(),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
      modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun RowScope.ButtonLabel(
    isSettingPin: Boolean,
    isLoading: MutableState<Boolean>,
) {
    // The spinner replaces the label while loading. It is white so it shows on the green container
    // colour set in SubmitPinButton.
    if (loadingValue(isLoading)) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
    } else {
        Text(if (isSettingPin) "Set PIN & Lock Account" else "Unlock Account")
    }
}

// Body of the PIN prompt: explanation, PIN field (plus confirmation when a new PIN is set) and the error line.
@Composable
private fun PinPromptContent(
    isPinSet: Boolean,
    pinInput: MutableState<String>,
    confirmInput: MutableState<String>,
    pinError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
): Unit {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text(if (isPinSet) {
        "This PIN protects your loyalty account. You'll need it if you reinstall the app or use a new device. If you forget it, please contact the establishment to reset."
      } else {
        "This phone number already has a loyalty account. Enter your PIN to bind it to this device."
      }, color = Color.DarkGray, fontSize = 14.sp)
      // isPinSet also decides whether the confirmation field below is shown, so the text and the
      // fields always change together.
      Spacer(modifier = Modifier.height(12.dp))
      // Only digits are kept, at most four.
      PinInputField(
        value = pinInputValue(pinInput),
        onValueChange = { digits -> setPinInput(pinInput, digits.filter { it.isDigit() }.take(4)) },
        label = { Text("PIN") },
        enabled = !loadingValue(isLoading),
      )
      if (isPinSet) {
        Spacer(modifier = Modifier.height(8.dp))
        // Shown only when isPinSet is true. Pasted text is cut the same way, so "12a345" becomes
        // "1234", which keeps it comparable with the first field.
        PinInputField(
          value = confirmValue(confirmInput),
          onValueChange = { digits -> setConfirmInput(confirmInput, digits.filter { it.isDigit() }.take(4)) },
          label = { Text("Confirm PIN") },
          enabled = !loadingValue(isLoading),
        )
      }
      // The spacer sits inside let, so a null error leaves no empty gap under the fields.
      errorValue(pinError)?.let { error ->
        Spacer(modifier = Modifier.height(8.dp))
        Text(error, color = Color.Red, fontSize = 13.sp)
      }
    }
}

@Composable
private fun SubmitPinButton(
    phone: String?,
    scope: CoroutineScope,
    client: OkHttpClient,
    preferences: SharedPreferences,
    service: NotificationService,
    pinInput: MutableState<String>,
    confirmInput: MutableState<String>,
    pinError: MutableState<String?>,
    customerName: MutableState<String>,
    isLoading: MutableState<Boolean>,
    pin: MutableState<String?>,
    statusMessage: MutableState<String>,
    retryCount: MutableState<Int?>,
    isSettingPin: Boolean,
): Unit {
    // Disabled while loading, so repeated taps cannot start a second submitPinAction before the
    // first clears isLoading.
    Button(
      onClick = { submitPinAction(phone, scope, pinInput, confirmInput, pinError, customerName, isLoading, pin, preferences, service, client, statusMessage, retryCount) },
      enabled = !loadingValue(isLoading),
      colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)),
    ) {
      ButtonLabel(isSettingPin = isSettingPin, isLoading = isLoading)
    }
}

@Composable
private fun CancelPinButton(
    pin: MutableState<String?>,
    pinInput: MutableState<String>,
    confirmInput: MutableState<String>,
    pinError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
): Unit {
    // Clears pin and both inputs together, so the prompt cannot reopen with stale digits or an old
    // error. Disabled while loading, so a request in flight is not cancelled halfway.
    TextButton(onClick = { setPinValue(pin, null); setPinInput(pinInput, ""); setConfirmInput(confirmInput, ""); setErrorValue(pinError, null) }, enabled = !loadingValue(isLoading)) {
      Text("Cancel")
    }
}

/**
 * These setters only assign. Composables reading the state recompose after the write.
 */
private fun setStatusValue(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setPhoneValue(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setRetryValue(value: MutableState<Int?>, newValue: Int?) {
    value.value = newValue
}

private fun setNameValue(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setEmailValue(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setPinValue(value: MutableState<String?>, newValue: String?) {
    value.value = newValue
}

private fun setPinInput(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setConfirmInput(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setErrorValue(value: MutableState<String?>, newValue: String?) {
    value.value = newValue
}
