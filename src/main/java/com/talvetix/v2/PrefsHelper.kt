package com.talvetix.v2

import android.content.Context

/**
 * Reads what the loyalty enrolment stores in LoyaltyPrefs. BuddiesApp hands over the application
 * context at start.
 */
object PrefsHelper {
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private val prefs get() = appContext.getSharedPreferences("LoyaltyPrefs", Context.MODE_PRIVATE)

    /** The saved loyalty number, or "" when none is saved. */
    fun getMemberCodeNow(): String = prefs.getString("loyaltyPhoneNumber", "") ?: ""

    /** Whether a loyalty number is saved and locked to this device. */
    fun isUserLoggedInNow(): Boolean =
        prefs.getBoolean("loyaltyPhoneNumberLocked", false) && getMemberCodeNow().isNotEmpty()
}
