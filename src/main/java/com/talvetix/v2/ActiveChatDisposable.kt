package com.talvetix.v2

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

@Composable
internal fun ActiveChatDisposable(thread: BuddyThreadSummary) {
    val activity = LocalView.current.context as? Activity
    // Keyed on buddyId: switching chats disposes the old effect, clearing the flag and active id,
    // before the new one applies.
    DisposableEffect(thread.buddyId) {
        com.talvetix.v2.NotificationService.setActiveBuddyChatId(thread.buddyId)
        activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // 0 is the value set when no chat is shown.
            com.talvetix.v2.NotificationService.setActiveBuddyChatId(0)
        }
    }
}
