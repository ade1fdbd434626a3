/*
 * Performs the given request with OkHttp on the IO dispatcher and returns the unprocessed
 * response.
 */
package com.talvetix.v2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun startPinFlowResponse(httpClient: OkHttpClient, request: Request): okhttp3.Response = withContext(Dispatchers.IO) {
    // Throws IOException when the call fails; the returned response must be closed after use.
    httpClient.newCall(request).execute()
}
