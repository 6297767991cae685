/*
 * Holds one Bluetooth device row: the root view, which receives the click listener, plus its name
 * and mac text views, looked up once.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.R

class LeDeviceListRowViewHolder (var mRoot: View) : RecyclerView.ViewHolder(mRoot) {

    var mNameTextView: TextView = mRoot.findViewById(R.id.ble_name)
    var mMacTextView: TextView = mRoot.findViewById(R.id.ble_mac)

}
