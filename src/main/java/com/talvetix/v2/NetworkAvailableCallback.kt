/*
 * Resumes the waiting coroutine with true on the first available network and unregisters itself.
 * The isActive check skips a continuation that is already cancelled or resumed.
 */
package com.talvetix.v2

import android.net.ConnectivityManager
import android.net.Network

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class NetworkAvailableCallback(
    private val cm: ConnectivityManager,
    private val cont: CancellableContinuation<Boolean>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        cm.unregisterNetworkCallback(this)
        if (cont.isActive) cont.resume(true)
    }
}
