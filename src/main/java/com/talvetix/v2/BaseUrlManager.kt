package com.talvetix.v2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration

/**
 * The header accent colour as Compose state, so screens that read it recompose when it changes.
 */
object BaseUrlManager {
    var headerAccent by mutableStateOf(Color(0xFF186D38))
}

/** Whether the screen is tablet-sized: a smallest width of 600 dp or more. */
@Composable
fun isTabletLayout(): Boolean = LocalConfiguration.current.smallestScreenWidthDp >= 600
