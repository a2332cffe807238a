package com.mitaro.rfid.apps;

import org.robolectric.annotation.Implements;

/**
 * Host shadow of android.nfc.tech.BasicTagTechnology, registered in robolectric.properties in place
 * of Robolectric's, which only flips a flag on connect and close: with no methods of its own it lets
 * the framework's connect, transceive and close reach the tag's INfcTag service, as on a device.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class RealTagTechnology {
}
