package com.mitaro.rfid.apps.util

import android.text.InputFilter
import android.text.Spanned

/**
 * Refuses an edit that would leave the field holding a number outside min..max. An empty field
 * is allowed, since an empty field keeps the stored value.
 */
class InputFilterMinMax(min: String, max: String) : InputFilter {
    private val mMin: Int = min.toInt()
    private val mMax: Int = max.toInt()

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length)
        if (result.isEmpty() || result.toIntOrNull() in mMin..mMax) {
            return null
        }
        // Keeping the replaced part of dest undoes the edit.
        return dest.subSequence(dstart, dend)
    }
}
