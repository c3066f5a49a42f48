/*
 * Encodes a bitmap as JPEG bytes in memory, returning null for a null bitmap or when writing
 * fails.
 */
package com.obtenor.draw

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream
import java.io.IOException

class NoteHelp {
    companion object{
        /**
         * quality is passed straight to Bitmap.compress, which accepts 0 to 100, and the default
         * is 90.
         */
        fun bitmapToBytes(bitmap: Bitmap?, quality : Int = 90): ByteArray? {
            if (bitmap == null) return null
            var baos: ByteArrayOutputStream? = null
            return try {
                baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                baos.flush()
                baos.close()
                // Reading the bytes after close works because closing a ByteArrayOutputStream does
                // not affect its buffer.
                val bitmapBytes = baos.toByteArray()
                try {
                    baos.flush()
                    baos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                bitmapBytes
            } catch (e: IOException) {
                e.printStackTrace()
                try {
                    if (baos != null) {
                        baos.flush()
                        baos.close()
                    }
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
                null
            }
        }
    }
}
