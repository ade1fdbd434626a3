package com.talvetix.v2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/**
 * All state is hoisted into the MutableState parameters, so the caller owns it and reading .value
 * here drives recomposition.
 */
@Composable
private fun LoyaltyCardContent(
    memberId: String,
    scope: CoroutineScope,
    client: OkHttpClient,
    manager: EntitlementManager,
    canRedeem: Boolean,
    redeemPoints: Int,
    balanceMessage: MutableState<String?>,
    balanceLoading: MutableState<Boolean>,
    points: MutableState<Int?>,
    statusMessage: MutableState<String?>,
    showStatus: MutableState<Boolean>,
    redeemDollars: String,
    redeemInput: MutableState<String>,
    redeemLoading: MutableState<Boolean>,
    redeemMessage: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Rewards Balance",
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // Disabled while a balance check is running, so a second check cannot start until the
        // first finishes.
        Button(
            onClick = {
                checkBalance(
                    memberId, scope, balanceMessage, balanceLoading, points, client,
                    statusMessage, showStatus
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !balanceLoading.value
        ) {
            if (balanceLoading.value) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                Spacer(Modifier.width(8.dp))
                Text("Checking...")
            } else {
                Text("Check Balance")
            }
        }

        // Read the state once into a local so the null check smart-casts it; a MutableState's
        // value cannot be smart-cast directly.
        val currentPoints = points.value
        if (currentPoints != null) {
            val pts = currentPoints
            Spacer(Modifier.height(16.dp))
            Text(
                text = "${currentPoints} / ${manager.loyaltyMaxPoints.value.toInt()} Points",
                fontWeight = FontWeight.SemiBold,
                fontSize = 20.sp
            )
            Spacer(Modifier.height(8.dp))
            // The progress lambda reads points directly rather than pts, so the bar tracks later
            // changes to the state.
            LinearProgressIndicator(
                progress = { pointsProgress(manager, points) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp),
                // Orange once the member has reached the maximum points
                color = if (pts >= manager.loyaltyMaxPoints.value.toInt()) Color(0xFFFFA500)
                    else MaterialTheme.colorScheme.primary
            )
            // %.0f rounds to a whole number, so a multiplier of 1.5 shows as "2" and 0.05 shows as
            // "0". In the text below, the first $ is a literal dollar sign and $multFormat is the
            // template.
            val multFormat = String.format("%.0f", manager.loyaltyValueMultiplier.value)
            Text(
                text = "Each point = $$multFormat",
                fontSize = 12.sp,
                color = Color.Gray,
                modifier = Modifier.padding(top = 4.dp)
            )

            // The redeem section appears only for a positive balance, so a zero balance offers
            // nothing to redeem.
            if ((currentPoints ?: 0) > 0) {
                Spacer(Modifier.height(16.dp))
                HorizontalDivider()
                Spacer(Modifier.height(12.dp))

                Text(
                    text = "Redeem Points (Staff Only)",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp
                )

                Spacer(Modifier.height(8.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // KeyboardType.Number only selects the soft keyboard and does not filter typed
                    // or pasted text, so every edit goes through updateRedeemInput.
                    OutlinedTextField(
                        value = redeemInput.value,
                        onValueChange = { updateRedeemInput(redeemInput, it) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Points to redeem") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )

                    // The dollar preview appears only once the entered amount is positive;
                    // redeemPoints and redeemDollars come from the caller.
                    if (redeemPoints > 0) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "= $$redeemDollars",
                            fontSize = 14.sp,
                            color = Color.Gray
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Disabled while a redemption is running and whenever canRedeem is false.
                // submitRedeem also receives canRedeem.
                Button(
                    onClick = {
                        submitRedeem(
                            canRedeem, memberId, scope, redeemMessage, balanceMessage, statusMessage,
                            showStatus, points, redeemLoading, redeemPoints, manager, client,
                            redeemInput
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !redeemLoading.value && canRedeem,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {
                    if (redeemLoading.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                        Spacer(Modifier.width(8.dp))
                        Text("...")
                    } else {
                        Text("Redeem")
                    }
                }
            }
        }
    }
}
