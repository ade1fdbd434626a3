/*
 * Executes the given OkHttp request on the IO dispatcher, suspending the caller until it returns.
 */
package com.talvetix.v2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun checkBalanceResponse(httpClient: OkHttpClient, request: Request): okhttp3.Response = withContext(Dispatchers.IO) {
    // Blocks this IO thread; the caller must close the returned response.
    httpClient.newCall(request).execute()
}
