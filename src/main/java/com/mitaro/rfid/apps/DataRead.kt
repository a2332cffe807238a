package com.mitaro.rfid.apps

/**
 * One entry of the read screens' block list; the screens only declare a list of these.
 */
class DataRead
