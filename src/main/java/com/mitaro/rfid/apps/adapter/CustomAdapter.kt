/*
 * Supplies spinner rows that pair an icon resource with a text label, taken by index from two
 * parallel arrays given at construction. getCount sizes the list from the icon array, so the names
 * array must be at least as long. getView inflates a fresh row for every position and fills both
 * views from the same index.
 */
package com.mitaro.rfid.apps.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.mitaro.rfid.apps.R

class CustomAdapter(
    applicationContext: Context?, itemIcons: IntArray?,
    itemNames: Array<String>?,
) : BaseAdapter() {
    var context: Context?
    var m_n_item_icon: IntArray? = itemIcons
    var m_str_item_name: Array<String>? = itemNames
    var inflater: LayoutInflater?
    private val TAG = "CustomAdapter"

    init {
        inflater = LayoutInflater.from(applicationContext)
        context = applicationContext
    }

    override fun getCount(): Int {
        // Throws if no icon array was given, because the non-null assertion fails on null.
        return m_n_item_icon!!.size
    }

    override fun getItem(i: Int): Any? {
        return null
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        val v = inflater!!.inflate(R.layout.custom_spinner_items, null)
        val icon = v.findViewById<ImageView>(R.id.imageView)
        val names = v.findViewById<TextView>(R.id.textView)
        icon.setImageResource(m_n_item_icon!!.get(i))
        Log.d(
            TAG,
            String.format("index : %d , itemNames[i] : %s", i, m_str_item_name!!.get(i))
        )
        names.setText(m_str_item_name!!.get(i))
        return v
    }
}
