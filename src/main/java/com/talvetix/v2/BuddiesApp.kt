/*
 * Initialises PrefsHelper at startup and supplies Coil's image loader. Each image request carries
 * the client headers, ignores server cache headers, and is cached in memory and on disk.
 */
package com.talvetix.v2

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import okhttp3.OkHttpClient

class BuddiesApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        PrefsHelper.init(this)
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .respectCacheHeaders(false)
            .okHttpClient {
                OkHttpClient.Builder()
                    .addInterceptor(AppConfig.clientHeaderInterceptor())
                    .build()
            }
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.15).build() }
            .diskCache {
                // The disk cache is capped at 60 × 1024 × 1024 = 62,914,560 bytes, in a folder
                // under the app's cache directory.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("buddy_image_cache"))
                    .maxSizeBytes(60L * 1024L * 1024L)
                    .build()
            }
            .build()
}
