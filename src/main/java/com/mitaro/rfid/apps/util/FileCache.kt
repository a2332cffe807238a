package com.mitaro.rfid.apps.util

import android.content.Context
import java.io.File

/**
 * Files of the images that ImageLoader downloads, in the app's cache folder, named by the
 * URL's hash code.
 */
class FileCache(context: Context) {
    private val cacheDir: File = File(context.cacheDir, "images")

    init {
        cacheDir.mkdirs()
    }

    fun getFile(url: String): File? {
        return File(cacheDir, url.hashCode().toString())
    }

    fun clear() {
        cacheDir.listFiles()?.forEach { it.delete() }
    }
}
