package com.talvetix.v2

/**
 * Runs a license check through [EntitlementManager.checkLicense] from the debug view's flow buttons.
 */
suspend fun checkLicenseFromFlowButtons(entitlementManager: EntitlementManager) {
    // Nothing here catches, so failures from checkLicense reach the caller.
    entitlementManager.checkLicense()
}
