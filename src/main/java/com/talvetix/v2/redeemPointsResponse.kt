/*
 * Sends the supplied request through the client on an IO thread, suspending until a response
 * arrives.
 */
package com.talvetix.v2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun redeemPointsResponse(httpClient: OkHttpClient, request: Request): okhttp3.Response = withContext(Dispatchers.IO) {
    // The blocking execute stays off the caller's thread; the caller must close the result.
    httpClient.newCall(request).execute()
}
