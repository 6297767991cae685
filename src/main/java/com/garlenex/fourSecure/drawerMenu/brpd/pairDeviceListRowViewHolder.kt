package com.garlenex.fourSecure.drawerMenu.brpd

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.garlenex.fourSecure.R

/**
 * ViewHolder for a row that shows a device's name and MAC.
 */
class pairDeviceListRowViewHolder(
        /**
         * The root view of row.
         */
        var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
    var mNameTextView: TextView
    var mMacTextView: TextView

    /**
     * Looks up the row's child views.
     */
    init {
        // These lookups run once per holder, not once per bind.
        mNameTextView = mRoot.findViewById(R.id.ble_name)
        mMacTextView = mRoot.findViewById(R.id.ble_mac)
    }
}
