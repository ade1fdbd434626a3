/*
 * Moves the blocking OkHttp call onto the IO dispatcher and returns whatever response the server
 * sends.
 */
package com.talvetix.v2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun submitPinActionResponse(httpClient: OkHttpClient, request: Request): okhttp3.Response = withContext(Dispatchers.IO) {
    // HTTP error codes still come back as a response; only transport failures throw.
    httpClient.newCall(request).execute()
}
