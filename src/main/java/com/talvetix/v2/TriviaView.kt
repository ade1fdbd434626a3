package com.talvetix.v2

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Trivia registration: register a team and see its code, continue as an existing team, or (where
 * join-team is enabled) join a team by its code. onDone gets (captainPhone, devicePhone,
 * isSubmission): the captain goes on with both phones their own and submits; a member goes on with
 * the captain's phone from the join reply and suggests.
 */
@Composable
fun TriviaView(onDone: (String, String, Boolean) -> Unit, entitlementManager: EntitlementManager) {
    val scope = rememberCoroutineScope()
    val teamName = remember { mutableStateOf("") }
    val phoneNumber = remember { mutableStateOf("") }
    val joinTeamCode = remember { mutableStateOf("") }
    val joinMemberPhone = remember { mutableStateOf("") }
    var isBusy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var teamCode by remember { mutableStateOf("") }

    // Runs one request with the buttons disabled; the failure text is cleared first.
    fun run(request: suspend () -> Unit) {
        isBusy = true
        message = ""
        scope.launch {
            request()
            isBusy = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painter = painterResource(id = R.drawable.splash_logo), contentDescription = "Logo", modifier = Modifier.size(100.dp))
        Text("Trivia", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        field(teamName, "Team name")
        field(phoneNumber, "Phone number", KeyboardType.Phone)
        Spacer(Modifier.height(8.dp))

        if (teamCode.isNotEmpty()) {
            Text("Your team code: $teamCode", style = MaterialTheme.typography.titleMedium)
            Text("Teammates join with this code.", color = Color.Gray)
            Button(onClick = { onDone(phoneNumber.value, phoneNumber.value, true) }, modifier = Modifier.fillMaxWidth()) { Text("Start Playing") }
        } else {
            Button(
                onClick = {
                    run {
                        val (msg, code) = withContext(Dispatchers.IO) { submitRegistrationResult(entitlementManager, teamName, phoneNumber) }
                        if (code.isNotEmpty()) teamCode = code else message = msg
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy && teamName.value.isNotBlank() && phoneNumber.value.isNotBlank()
            ) { Text("Register Team") }
        }
        OutlinedButton(
            onClick = {
                run {
                    val (_, outcome) = withContext(Dispatchers.IO) { continueAsExistingTeamResult(entitlementManager, phoneNumber.value, teamName) }
                    when (outcome) {
                        "success" -> onDone(phoneNumber.value, phoneNumber.value, true)
                        "fail" -> message = "Registration failed. Please try again."
                        "error" -> message = "Connection error. Please try again."
                        else -> message = "Configuration not loaded. Please try again."
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusy && phoneNumber.value.isNotBlank()
        ) { Text("Continue as Existing Team") }

        if (entitlementManager.triviaJoinTeamEnabled.value) {
            Spacer(Modifier.height(20.dp))
            Text("Join a Team", style = MaterialTheme.typography.titleMedium)
            field(joinTeamCode, "Team code")
            field(joinMemberPhone, "Your phone number", KeyboardType.Phone)
            Button(
                onClick = {
                    run {
                        val reply = withContext(Dispatchers.IO) { submitJoinTeamResult(entitlementManager, joinTeamCode, joinMemberPhone) }
                        if (reply.optBoolean("ok", false)) {
                            onDone(reply.optString("captain_phone"), joinMemberPhone.value, false)
                        } else {
                            message = when (val error = reply.optString("error")) {
                                "no_config" -> "Configuration not loaded. Please try again."
                                "team_full" -> "That team is full (max ${entitlementManager.triviaJoinTeamMaxSize.value})."
                                else -> "Couldn't join the team: $error"
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy && joinTeamCode.value.isNotBlank() && joinMemberPhone.value.isNotBlank()
            ) { Text("Join Team") }
        }

        if (isBusy) CircularProgressIndicator(modifier = Modifier.padding(top = 12.dp))
        if (message.isNotEmpty()) Text(message, color = Color.Red, modifier = Modifier.padding(top = 12.dp))
    }
}

@Composable
private fun field(state: MutableState<String>, label: String, keyboardType: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}
