/*
 * Suspends until the system reports a network with internet capability, then resumes with true. If
 * the coroutine is cancelled first, the cancel handler unregisters the callback so it does not
 * stay registered.
 */
package com.talvetix.v2

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun waitForNetwork(cm: ConnectivityManager): Boolean = suspendCancellableCoroutine { cont ->
    val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()
    val callback = NetworkAvailableCallback(cm, cont)
    cm.registerNetworkCallback(request, callback)
    cont.invokeOnCancellation(EntitlementManagerNetworkCancelHandler(cm, callback))
}
