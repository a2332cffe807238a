package com.mitaro.rfid.apps.util

import android.graphics.Bitmap
import java.util.Collections

/**
 * Bitmaps that ImageLoader has loaded, by URL.
 */
class MemoryCache {
    private val cache = Collections.synchronizedMap(HashMap<String, Bitmap>())

    fun put(id: String, bitmap: Bitmap) {
        cache[id] = bitmap
    }

    fun clear() {
        cache.clear()
    }
}
