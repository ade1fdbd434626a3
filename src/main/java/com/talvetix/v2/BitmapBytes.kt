package com.talvetix.v2

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/** The JPEG (quality 80) that photo uploads send. */
internal fun bitmapToJpeg(bitmap: Bitmap): ByteArray {
    val bos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)
    return bos.toByteArray()
}
