/*
 * Supplies images for ImageView widgets: DisplayImage shows a fixed placeholder whatever the URL,
 * and SetItemDisplayImage picks a drawable from a test-item name's position in
 * SettingData.mStringsItem. A download path also exists, where a PhotosLoader task on a
 * five-thread pool gets a bitmap from the file cache or network, stores it in memoryCache, and
 * posts a BitmapDisplayer to the Activity's UI thread. Both tasks consult the imageViews map so
 * that a view now bound to another URL is left alone.
 */
package com.mitaro.rfid.apps.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.mitaro.rfid.apps.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 *
 * ImageLoader 用于帮助加载和显示图片
 *
 */
class ImageLoader(context: Context) {
    /**
     * Decoded bitmaps keyed by URL; PhotosLoader adds each bitmap it obtains.
     */
    var memoryCache = MemoryCache()

    //Image加载到画面上，映射URL和ImageView。
    private val imageViews = Collections.synchronizedMap(WeakHashMap<ImageView, String>())
    /**
     * Set in init, so the non-null assertions in getBitmap and clearCache hold after construction.
     */
    var fileCache: FileCache? = null
    var executorService: ExecutorService? = null
    /**
     * Placeholder drawable, shown by DisplayImage and by BitmapDisplayer when no bitmap was
     * obtained.
     */
    val stub_id: Int

    fun DisplayImage(url: String?, imageView: ImageView) {
        imageView.setImageResource(stub_id)
    }

    fun SetItemDisplayImage(strItem: String, imageView: ImageView) {
        // Stays 0 when nothing matches, so an unknown name gets item_none just like position 0;
        // with repeated names the first match wins.
        var index = 0
        for (i in SettingData.mStringsItem.indices) {
            if (strItem.equals(SettingData.mStringsItem[i], ignoreCase = true)) {
                index = i
                break
            }
        }
        // Example: a name equal, ignoring case, to mStringsItem[3] gives index 3 and item_crp;
        // positions above 40 hit the empty else branch and keep the current image.
        when (index) {
            0 -> imageView.setImageResource(R.drawable.item_none)
            1 -> imageView.setImageResource(R.drawable.item_psa)
            2 -> imageView.setImageResource(R.drawable.item_afp)
            3 -> imageView.setImageResource(R.drawable.item_crp)
            4 -> imageView.setImageResource(R.drawable.item_cea)
            5 -> imageView.setImageResource(R.drawable.item_mau)
            6 -> imageView.setImageResource(R.drawable.item_hba1c)
            7 -> imageView.setImageResource(R.drawable.item_wcrp)
            8 -> imageView.setImageResource(R.drawable.item_acrp)
            9 -> imageView.setImageResource(R.drawable.item_pct)
            10 -> imageView.setImageResource(R.drawable.item_cal)
            11 -> imageView.setImageResource(R.drawable.item_tni)
            12 -> imageView.setImageResource(R.drawable.item_dim)
            13 -> imageView.setImageResource(R.drawable.item_t4)
            14 -> imageView.setImageResource(R.drawable.item_tsh)
            15 -> imageView.setImageResource(R.drawable.item_hbs)
            16 -> imageView.setImageResource(R.drawable.item_lh)
            17 -> imageView.setImageResource(R.drawable.item_hcg)
            18 -> imageView.setImageResource(R.drawable.item_tes)
            19 -> imageView.setImageResource(R.drawable.item_pro)
            20 -> imageView.setImageResource(R.drawable.item_cor)
            21 -> imageView.setImageResource(R.drawable.item_fsh)
            22 -> imageView.setImageResource(R.drawable.item_prl)
            23 -> imageView.setImageResource(R.drawable.item_rf)
            24 -> imageView.setImageResource(R.drawable.item_flu)
            25 -> imageView.setImageResource(R.drawable.item_fob)
            26 -> imageView.setImageResource(R.drawable.item_sys)
            27 -> imageView.setImageResource(R.drawable.item_aso)
            28 -> imageView.setImageResource(R.drawable.item_hba)
            29 -> imageView.setImageResource(R.drawable.item_fer)
            30 -> imageView.setImageResource(R.drawable.item_ckm)
            31 -> imageView.setImageResource(R.drawable.item_bnp)
            32 -> imageView.setImageResource(R.drawable.item_myo)
            33 -> imageView.setImageResource(R.drawable.item_na1c)
            34 -> imageView.setImageResource(R.drawable.item_mal)
            35 -> imageView.setImageResource(R.drawable.item_thc)
            36 -> imageView.setImageResource(R.drawable.item_rfi)
            37 -> imageView.setImageResource(R.drawable.item_spa)
            38, 39, 40 -> imageView.setImageResource(R.drawable.item_none)
            else -> {
            }
        }
    }

    private fun queuePhoto(url: String, imageView: ImageView) {
        val p = PhotoToLoad(url, imageView)
        executorService!!.submit(PhotosLoader(p))
    }

    private fun getBitmap(url: String): Bitmap? {
        // The cache file for a URL is also the download target, so a file written once is decoded
        // directly on later calls.
        val f = fileCache!!.getFile(url)!!
        //Image已经从Cache保存了以后
        val b = decodeFile(f)
        if (b != null) {
            return b
        }
        //URL设定用于Image的显示
        try {
            var bitmap: Bitmap? = null
            val imageUrl = URL(url)
            val conn = imageUrl.openConnection() as HttpURLConnection
            // A timeout, bad URL or copy failure lands in the catch and yields null.
            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            conn.instanceFollowRedirects = true
            val `is` = conn.inputStream
            val os = FileOutputStream(f)
                Util.CopyStream(`is`, os)
            os.close()
            bitmap = decodeFile(f)
            return bitmap
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    //存储Image为适当的大小使用解码器
    private fun decodeFile(f: File): Bitmap? {
        try {
            //解码大小
            val o = BitmapFactory.Options()
            o.inJustDecodeBounds = true
            FileInputStream(f).use { BitmapFactory.decodeStream(it, null, o) }

            //找到适当的大小
            var scale = 1
            val REQUIRED_SIZE = 70
            var width_tmp = o.outWidth
            var height_tmp = o.outHeight
            // Halves while both halved sides stay at least 70, keeping scale a power of two:
            // 500x300 becomes 250x150 (scale 2), then 125x75 (scale 4), and stops since 62 is
            // under 70. If the bounds could not be read, the sides are -1 and scale stays 1.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break
                }
                width_tmp /= 2
                height_tmp /= 2
                scale *= 2
            }

            //解码新的大小
            val o2 = BitmapFactory.Options()
            o2.inSampleSize = scale
            return FileInputStream(f).use { BitmapFactory.decodeStream(it, null, o2) }
        } catch (e: FileNotFoundException) {
        }

        // Reached only for a missing file; other exceptions from opening or decoding propagate to
        // the caller.
        return null
    }

    //为线程池下载任务
    inner class PhotoToLoad(u: String, i: ImageView) {
        var url: String? = u
        var imageView: ImageView? = i
    }

    inner class PhotosLoader(var photoToLoad: PhotoToLoad) : Runnable {
        override fun run() {
            // Skips the download if the view is no longer bound to this URL.
            if (imageViewReused(photoToLoad)) return
            val bmp = getBitmap(photoToLoad.url!!)
            if (bmp != null) {
                memoryCache.put(photoToLoad.url!!, bmp)
            }
            // Rechecked because the view may have been rebound during the download; the bitmap
            // stays cached either way.
            if (imageViewReused(photoToLoad)) return
            // The view's context must be an Activity for the runOnUiThread post; any other context
            // makes the cast throw.
            val bd = BitmapDisplayer(bmp, photoToLoad)
            (photoToLoad.imageView!!.context as Activity).runOnUiThread(bd)
        }
    }

    fun imageViewReused(photoToLoad: PhotoToLoad): Boolean {
        val tag = imageViews[photoToLoad.imageView]
        // True when the view has no recorded URL or a different one, meaning this request is
        // stale.
        return tag == null || tag != photoToLoad.url
    }

    //Activity的UI线程上显示位Bitmap
    inner class BitmapDisplayer(var bitmap: Bitmap?,
                                var photoToLoad: PhotoToLoad) : Runnable {
        override fun run() {
            // Checked again on the UI thread, since rebinding can happen between posting and
            // running.
            if (imageViewReused(photoToLoad))
                return
            if (bitmap != null)
                photoToLoad.imageView!!.setImageBitmap(bitmap)
            else
                photoToLoad.imageView!!.setImageResource(stub_id)
        }
    }

    fun clearCache() {
        memoryCache.clear()
        fileCache!!.clear()
    }

    init {
        fileCache = FileCache(context)
        // Five workers bound the number of concurrent downloads; further tasks wait in the pool's
        // queue.
        executorService = Executors.newFixedThreadPool(5)
        stub_id = R.drawable.item_acrp
    }
}
