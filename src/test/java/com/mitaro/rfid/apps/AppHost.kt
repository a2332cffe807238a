package com.mitaro.rfid.apps

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.TransceiveResult
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.mitaro.rfid.apps.thread.NfcReadWriteThread
import stubs.nfc.St25dv16Tag
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the app as Android joins it: DataDevice from the manifest, the launcher activity, and each
 * screen from the intent that the screen before it started. Closes every screen after a test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHost {
    private val controllers = LinkedHashMap<Activity, ActivityController<out Activity>>()

    val app: DataDevice get() = RuntimeEnvironment.getApplication() as DataDevice

    @After
    fun closeScreens() {
        controllers.values.reversed().forEach { it.close() }
    }

    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    fun start(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers[controller.get()] = controller
        return controller.get()
    }

    // Closes a screen as leaving it does: pause, stop, destroy.
    fun close(screen: Activity) = controllers.remove(screen)!!.close()

    // Opens the screen that the activity started last.
    fun next(from: Activity): Activity = start(shadowOf(from).nextStartedActivity)

    // A tag in the field, delivered as NFC dispatch does to a resumed screen: onPause, onNewIntent,
    // onResume.
    fun present(screen: Activity, tag: St25dv16Tag) {
        controllers[screen]!!.pause().newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag())).resume()
        idle()
    }

    fun click(screen: Activity, id: Int) {
        screen.findViewById<View>(id).performClick()
        idle()
    }

    fun text(screen: Activity, id: Int): String = screen.findViewById<TextView>(id).text.toString()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The bytes of a dump's "IDW 0x…:" rows, in order.
    fun bytesOf(dump: String): ByteArray = dump.lines().filter { it.startsWith("IDW 0x") }
        .flatMap { it.substringAfter(':').trim().split(Regex("\\s+")) }.map { it.toInt(16).toByte() }.toByteArray()

    // Presents a tag and lets the screen poll it twice: how many of those polls asked the tag on the main thread.
    fun mainThreadPolls(screen: Activity): Int {
        val onMain = AtomicInteger()
        val polls = AtomicInteger()
        present(screen, tagThat { if (Looper.getMainLooper().isCurrentThread) onMain.incrementAndGet(); polls.incrementAndGet(); null })
        onMain.set(0)
        polls.set(0)
        waitFor("two polls") { polls.get() >= 2 }
        return onMain.get()
    }

    // Alive runs of the read and write thread.
    fun nfcThreads() = Thread.getAllStackTraces().keys.filter { it is NfcReadWriteThread && it.isAlive }

    // Lets the app's threads run and the main looper handle what they post, until cond holds.
    fun waitFor(what: String, seconds: Int = 15, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}

// The stand-in tag, except that onRequest may answer a request in its place (null leaves it to the tag).
fun tagThat(onRequest: (ByteArray) -> ByteArray?) = object : St25dv16Tag() {
    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult =
        onRequest(data)?.let { TransceiveResult(TransceiveResult.RESULT_SUCCESS, it) } ?: super.transceive(handle, data, raw)
}

/**
 * An ichroma chip image: item code 8 (CRP) at 1793, lot "CRPAB01" at 216, other bytes a pattern
 * that differs from block to block.
 */
fun ichromaImage(): ByteArray {
    val image = ByteArray(2048) { (it * 7 + 3).toByte() }
    for (i in listOf(0x30, 0x4A, 1537)) image[i] = 0xFF.toByte()
    byteArrayOf(1, 0, 8, 0, 0).copyInto(image, 1793)
    ("CRPAB01".toByteArray() + 0xFF.toByte()).copyInto(image, 216)
    return image
}
