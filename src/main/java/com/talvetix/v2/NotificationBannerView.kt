/*
 * Shows a notification banner that slides in at the top of the screen while the service's current
 * notification is non-null, and slides out once it becomes null. Service state is read as
 * delegated properties, so a change to the notification recomposes the view. A remembered copy of
 * the last non-null notification keeps the card drawn during the exit animation. Its top inset
 * comes from screen-size buckets. The close button hands dismissal back to the service.
 */
package com.talvetix.v2

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun NotificationBannerView(
    notificationService: NotificationService
) {
    val currentNotification by notificationService.currentNotification
    val isConnected by notificationService.isConnected  
    val connectionStatus by notificationService.connectionStatus
    // The last shown notification stays drawn while the banner slides out after it is dismissed.
    var shownNotification by remember { mutableStateOf(currentNotification) }
    // Runs on every recomposition but only copies non-null values, so after dismissal the old
    // notification stays here for the exit animation. The remember initializer runs only on first
    // composition.
    if (currentNotification != null) shownNotification = currentNotification
    
    println("🎨 DEBUG: NotificationBannerView recompose. currentNotification: ${currentNotification?.message ?: "null"}")
    
    // Top offset for the banner, derived from the screen size
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Screen dimensions pick a fixed inset bucket, for example 411x914 dp meets the first rule and
    // yields 75 dp of top padding.
    val islandOffsetDp = calculateDynamicIslandOffset(configuration.screenWidthDp, configuration.screenHeightDp).dp
    
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Visibility is keyed on currentNotification, while the content below draws
        // shownNotification. On exit the card slides up by its own full height with a non-bouncy
        // spring and a 200 ms fade. On entry it drops from that same offset with a bouncy
        // low-stiffness spring and a 300 ms fade.
        AnimatedVisibility(
            visible = currentNotification != null,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = slideInVertically(
                initialOffsetY = { -it },
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioMediumBouncy,
                    stiffness = Spring.StiffnessLow
                )
            ) + fadeIn(
                animationSpec = tween(300)
            ),
            exit = slideOutVertically(
                targetOffsetY = { -it },
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioNoBouncy,
                    stiffness = Spring.StiffnessMedium
                )
            ) + fadeOut(
                animationSpec = tween(200)
            )
        ) {
            // This is null only before any notification has arrived, and then the block is hidden
            // anyway.
            shownNotification?.let { notification ->
                println("🎨 DEBUG: Displaying notification: '${notification.message}' (ID: ${notification.id})")
                // Padding comes before shadow in the chain, so the shadow is cast around the inset
                // card rather than the full-width padded box.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp)
                        .padding(top = islandOffsetDp)
                        .shadow(
                            elevation = 12.dp,
                            shape = RoundedCornerShape(12.dp),
                            ambientColor = Color.Black.copy(alpha = 0.15f)
                        ),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(notification.type.color)
                    ),
                ) {
                    // The 8 dp spacers above and below add to the row's 14 dp vertical padding,
                    // giving 22 dp of space over and under the content.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Message content - expand to fill available space
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Text and icon colours come from the notification type, so they
                                // stay readable against the type's container colour.
                                Text(
                                    text = notification.message,
                                    color = Color(notification.type.textColor),
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 20.sp
                                )
                                
                                // Timestamp for longer messages
                                if (notification.message.length > 50) {
                                    Spacer(modifier = Modifier.height(4.dp))
                                    // A new formatter is built on each recomposition of this
                                    // branch, using the device's default locale with a 24-hour
                                    // pattern.
                                    val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                                    val timeString = formatter.format(notification.timestamp)
                                    Text(
                                        text = timeString,
                                        color = Color(notification.type.textColor).copy(alpha = 0.8f),
                                        fontSize = 12.sp
                                    )
                                }
                            }
                            
                            // Keeps a fixed 12 dp gap so long text, which takes the weighted
                            // width, never runs into the close button.
                            Spacer(modifier = Modifier.width(12.dp))
                            
                            // Close button
                            IconButton(
                                onClick = {
                                    println("🎨 DEBUG: Manual dismiss button clicked")
                                    notificationService.dismissCurrentNotification()
                                }
                            ) {
                                // Tapping the icon only asks the service to dismiss. The banner
                                // hides itself once currentNotification turns null.
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "Dismiss notification",
                                    tint = Color(notification.type.textColor).copy(alpha = 0.8f)
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}

/**
 * Rules are checked from largest to smallest and the first match wins, and both height and width
 * must reach a bucket's thresholds. For example, 400x950 dp fails the first rule on width and gets
 * 65. A 360x650 dp screen fails the compact rule on height and falls through to 45. Input that
 * meets no rule, including zero or negative sizes, also gets 45.
 */
private fun calculateDynamicIslandOffset(screenWidthDp: Int, screenHeightDp: Int): Float {
    println("🏝️ DEBUG: Screen: ${screenWidthDp}x${screenHeightDp}dp")
    
    return when {
        // Large phones (tall and wide displays)
        screenHeightDp >= 900 && screenWidthDp >= 420 -> {
            println("🏝️ DEBUG: Detected large Android phone - using 75dp offset")
            75f
        }
        // Standard phones
        screenHeightDp >= 800 && screenWidthDp >= 390 -> {
            println("🏝️ DEBUG: Detected standard Android phone - using 65dp offset")
            65f
        }
        // Compact phones
        screenHeightDp >= 700 && screenWidthDp >= 360 -> {
            println("🏝️ DEBUG: Detected compact Android phone - using 55dp offset")
            55f
        }
        else -> {
            println("🏝️ DEBUG: Detected small Android phone - using 45dp offset")
            45f
        }
    }
}

/**
 * Renders only placeholder text, because the banner needs a live NotificationService that the
 * preview does not build.
 */
@Preview(showBackground = true)
@Composable
private fun NotificationBannerPreview() {
    MaterialTheme {
        Text("Preview not available with dependency injection")
    }
}
