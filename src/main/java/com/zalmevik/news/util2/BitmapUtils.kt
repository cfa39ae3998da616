/*
 * Turns a bitmap into a Base64 string of its JPEG bytes at quality 40, logging the compressed
 * size.
 */
package com.zalmevik.news.util2

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream

object BitmapUtils {

    fun compressToBase64(bm: Bitmap):String{
        val baos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 40, baos)
        val bytes = baos.toByteArray()
        Log.d("d", "压缩后的大小=" + bytes.size)

        // The DEFAULT flag inserts line breaks into the output.
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }
}
