package com.mitaro.rfid.apps

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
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
import stubs.nfc.St25dv16Tag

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

    // Opens the screen that the activity started last.
    fun next(from: Activity): Activity = start(shadowOf(from).nextStartedActivity)

    // A tag in the field, delivered as NFC dispatch does: onNewIntent, then onResume.
    fun present(screen: Activity, tag: St25dv16Tag) {
        controllers[screen]!!.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag()))
    }

    fun click(screen: Activity, id: Int) {
        screen.findViewById<View>(id).performClick()
        idle()
    }

    fun text(screen: Activity, id: Int): String = screen.findViewById<TextView>(id).text.toString()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
