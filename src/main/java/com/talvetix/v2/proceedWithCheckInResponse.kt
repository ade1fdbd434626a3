/*
 * Runs the prepared request synchronously on the IO dispatcher and hands back the raw response.
 */
package com.talvetix.v2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun proceedWithCheckInResponse(httpClient: OkHttpClient, request: Request): okhttp3.Response = withContext(Dispatchers.IO) {
    // Network failures surface as IOException; closing the response is the caller's job.
    httpClient.newCall(request).execute()
}
