/*
 * Cancellation handler that unregisters the network callback and ignores the exception thrown if
 * onAvailable already unregistered it.
 */
package com.talvetix.v2

import android.net.ConnectivityManager

class EntitlementManagerNetworkCancelHandler(
    private val cm: ConnectivityManager,
    private val callback: NetworkAvailableCallback
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try { cm.unregisterNetworkCallback(callback) } catch (_: Exception) { }
    }
}
