/*
 * A singleton that adds up the sizes of the internal and external cache folders and empties them
 * while keeping the folders.
 */
package com.zalmevik.news.weight

import android.content.Context
import com.zalmevik.news.util2.CacheUtils
import java.io.File
import java.util.Locale

/**
 * Size and clearing of the app's caches (the internal and the external cache folders).
 */
class CacheManager private constructor() {

    fun getCacheSize(context: Context?): String? {
        context ?: return null
        val bytes = cacheDirs(context).sumOf { sizeOf(it) }
        return when {
            // Example: 1572864 bytes gives 1.50MB. Anything under 1024 bytes, a non-empty cache
            // included, is shown as 0KB.
            bytes >= 1024 * 1024 -> String.format(Locale.US, "%.2fMB", bytes / 1048576.0)
            bytes >= 1024 -> String.format(Locale.US, "%.2fKB", bytes / 1024.0)
            else -> "0KB"
        }
    }

    fun clearCache(context: Context?) {
        context ?: return
        cacheDirs(context).forEach { CacheUtils.clearDir(it) }
    }

    /**
     * externalCacheDir can be null, for instance when there is no external storage, and
     * listOfNotNull then drops it.
     */
    private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)

    /**
     * Recurses through subfolders, and a folder whose listing comes back null counts as empty.
     */
    private fun sizeOf(file: File): Long = if (file.isDirectory) (file.listFiles() ?: emptyArray()).sumOf { sizeOf(it) } else file.length()

    companion object {
        private val instance = CacheManager()

        fun getInstance() = instance
    }
}
