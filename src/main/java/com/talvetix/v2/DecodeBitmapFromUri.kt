package com.talvetix.v2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/** Decodes the image behind [uri]; returns null on any failure. Must run off the main thread. */
internal fun decodeBitmapFromUri(
    context: Context,
    uri: Uri
): Bitmap? = try {
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it)
    }
} catch (_: Exception) {
    null
}
