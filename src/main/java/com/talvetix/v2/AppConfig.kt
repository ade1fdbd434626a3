package com.talvetix.v2

import java.net.HttpURLConnection
import okhttp3.Interceptor

object AppConfig {

    /**
     * The server setting: the system property "buddies.server" (for example
     * http://127.0.0.1:8080) points the bases at that server, the backup too unless
     * "buddies.backup" names another. Unset, the shipped hosts stay. Read on every use.
     */
    val API_BASE: String get() = System.getProperty("buddies.server") ?: "https://api.buddies.example"
    val APPS_BASE: String get() = "$API_BASE/apps/buddies"
    val BACKUP_BASE: String get() =
        System.getProperty("buddies.backup") ?: System.getProperty("buddies.server") ?: "https://noc.buddies.example"
    val BACKUP_APPS_BASE: String get() = "$BACKUP_BASE/apps/buddies"

    const val APP_VERSION = "3.6.0"

    /**
     * Joins with "/", so api("login") gives ".../apps/buddies/login"; a leading slash would double
     * it.
     */
    fun api(path: String): String = "$APPS_BASE/$path"
    fun backup(path: String): String = "$BACKUP_APPS_BASE/$path"

    fun userAgent(): String = "BuddiesApp/$APP_VERSION (Android)"

    /**
     * Must send the same three headers as clientHeaderInterceptor, so both HTTP stacks identify
     * the client the same way.
     */
    fun applyClientHeaders(conn: HttpURLConnection) {
        conn.setRequestProperty("User-Agent", userAgent())
        conn.setRequestProperty("X-Buddies-Client", "android")
        conn.setRequestProperty("X-Buddies-App-Version", APP_VERSION)
    }

    /**
     * header() replaces any existing value, so these override headers set by the caller.
     */
    fun clientHeaderInterceptor(): Interceptor =
        Interceptor { chain ->
            val request = chain.request().newBuilder()
                .header("User-Agent", userAgent())
                .header("X-Buddies-Client", "android")
                .header("X-Buddies-App-Version", APP_VERSION)
                .build()
            chain.proceed(request)
        }

}
