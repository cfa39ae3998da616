package com.zalmevik.news.util2

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream

object BitmapUtils {

    fun compressToBase64(bm: Bitmap):String{
        val baos = ByteArrayOutputStream()
        // Quality 40 on the 0–100 JPEG scale; any alpha channel is dropped.
        bm.compress(Bitmap.CompressFormat.JPEG, 40, baos)
        val bimate = baos.toByteArray()
        Log.d("d", "压缩后的大小=" + bimate.size)

        // DEFAULT inserts line breaks into long output.
        return Base64.encodeToString(bimate, Base64.DEFAULT)
    }
}
