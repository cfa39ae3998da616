/*
 * File helpers for the cache folders: finding them, emptying or deleting them, and copying a
 * stream into a file.
 */
package com.zalmevik.news.util2

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object CacheUtils {

    /**
     * The !! makes a null context throw NullPointerException, whereas getExternalCacheDir returns
     * null instead.
     */
    fun getCacheDir(context: Context?): File = context!!.cacheDir

    fun getExternalCacheDir(context: Context?): File? = context?.externalCacheDir

    /** Deletes everything inside the folder and keeps the folder. */
    fun clearDir(dir: File?) {
        // A missing folder gives a null listing, and then nothing is deleted.
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    fun deleteFile(file: File) {
        if (file.exists()) file.deleteRecursively()
    }

    fun writeStreamToFile(file: File, input: InputStream, append: Boolean): Boolean = try {
        file.parentFile?.mkdirs()
        // use closes the output even on failure. The input stream is left open for the caller to
        // close.
        FileOutputStream(file, append).use { input.copyTo(it) }
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
