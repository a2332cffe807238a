package com.mitaro.rfid.apps.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.mitaro.rfid.apps.R
import com.mitaro.rfid.apps.util.ImageLoader

/**
 * Rows of the server list: the item's icon and name, then its lot name, lot version and
 * cartridge type.
 */
class LazyAdapter(activity: Activity, private val data: ArrayList<HashMap<String, String>>) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    private val imageLoader = ImageLoader(activity.applicationContext)

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v = convertView ?: inflater.inflate(R.layout.list_row, parent, false)
        val item = data[position]
        v.findViewById<TextView>(R.id.tv_list_item_name).text = item["item_name"]
        v.findViewById<TextView>(R.id.tv_list_lot_name).text = item["lot_name"]
        v.findViewById<TextView>(R.id.tv_list_lot_version).text = item["lot_version"]
        v.findViewById<TextView>(R.id.tv_list_cartridge_type).text = item["cartridge_type"]
        imageLoader.SetItemDisplayImage(item["item_name"] ?: "", v.findViewById<ImageView>(R.id.iv_list_item_icon))
        return v
    }
}
