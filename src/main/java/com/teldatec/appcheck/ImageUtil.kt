/*
 * Bitmap file helpers: decodeSampled reads a file at a reduced size, compress writes a scaled-down
 * JPEG copy for upload, and savePng stores a drawing.
 */
package com.teldatec.appcheck

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

object ImageUtil {
    /** Decodes with the smallest power-of-two sample that keeps the longer side within maxSide. */
    fun decodeSampled(f: File, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
        return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    fun compress(src: File, dst: File) {
        val bmp = decodeSampled(src, 1600) ?: throw IOException("无法读取照片：${src.name}")
        dst.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bmp.recycle()
    }

    fun savePng(bmp: Bitmap, f: File) {
        f.parentFile?.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
