package com.mitaro.rfid.apps.info

/**
 * Tag information holder that the read and write screens create; it carries no fields yet.
 */
class NfcInfo
