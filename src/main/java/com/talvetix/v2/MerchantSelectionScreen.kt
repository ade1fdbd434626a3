/*
 * Holds no state: everything shown comes from fetchedLoyaltyNumber, and both buttons report back
 * through the caller's callbacks, so the caller decides when the screen is shown.
 */
package com.talvetix.v2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Shows the fetched loyalty number and the venue as the merchant to pick. Picking hands the number
 * back through onMerchantSelected and closes; Close only closes.
 */
@Composable
fun MerchantSelectionScreen(
    onMerchantSelected: (String) -> Unit,
    onClose: () -> Unit,
    fetchedLoyaltyNumber: String?
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text("Select Merchant", style = MaterialTheme.typography.headlineSmall)
        Text("Loyalty number: ${fetchedLoyaltyNumber ?: "none"}", modifier = Modifier.padding(vertical = 12.dp))
        // The single merchant button is labelled with the app's name; it reports the number first
        // and closes second, passing an empty string when no number was fetched, so the receiver
        // has to handle that case.
        Button(
            onClick = {
                onMerchantSelected(fetchedLoyaltyNumber ?: "")
                onClose()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.app_name)) }
        // Close skips onMerchantSelected, so the caller sees no selection.
        OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Close") }
    }
}
