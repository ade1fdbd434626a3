package com.talvetix.v2

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The logo and the entitlement check's connection status; onFinished runs once the check has
 * ended, connected or failed.
 */
@Composable
fun SplashScreenView(entitlementManager: EntitlementManager, onFinished: () -> Unit) {
    val status = entitlementManager.connectionStatus.value
    LaunchedEffect(status) {
        if (status is EntitlementManager.ConnectionStatus.Connected || status is EntitlementManager.ConnectionStatus.Failed) {
            onFinished()
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painter = painterResource(id = R.drawable.splash_logo), contentDescription = "Logo", modifier = Modifier.size(160.dp))
        Text(
            when (status) {
                is EntitlementManager.ConnectionStatus.Idle -> "Starting..."
                is EntitlementManager.ConnectionStatus.Connecting -> "Connecting to the ${status.server} server (attempt ${status.attempt})..."
                is EntitlementManager.ConnectionStatus.WaitingForNetwork -> "Waiting for a network..."
                is EntitlementManager.ConnectionStatus.Connected -> "Connected"
                is EntitlementManager.ConnectionStatus.Failed -> "Couldn't connect"
            },
            color = Color.Gray,
            modifier = Modifier.padding(top = 16.dp)
        )
    }
}
