/*
 * Builds and fills recycler view rows that each show a BRPDBindData's name and MAC address.
 * onCreateViewHolder inflates the row layout into a pairDeviceListRowViewHolder, and
 * onBindViewHolder fills it and makes a tap open UnpairActivity for that entry's MAC.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData

class pairDeviceListAdapterDelegate(
        /**
         * Listener fragment.
         */
        private val mFragment: BRPDFragment,
        /**
         * Associated recycler view adapter.
         */
        private val mAdapter: RecyclerView.Adapter<*>) {
    fun onCreateViewHolder(parent: ViewGroup): pairDeviceListRowViewHolder {
        val inflater = LayoutInflater.from(mFragment.getContext())
        // Passing false leaves attaching to the RecyclerView, which adds the row itself; the
        // parent only supplies layout parameters.
        val view = inflater.inflate(R.layout.ble_device_list_item, parent, false)
        return pairDeviceListRowViewHolder(view)
    }

    fun onBindViewHolder(holder: pairDeviceListRowViewHolder, device: BRPDBindData) {
        holder.mNameTextView.text = device.name
        holder.mMacTextView.text = device.mac
        // Each bind replaces the listener, so a recycled row always opens the device bound last.
        holder.mRoot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(mFragment.getContext(), UnpairActivity::class.java)
                // The MAC travels under UnpairActivity's own extra key.
                intent.putExtra(UnpairActivity.EXTRA_DEVICE_MAC, device.mac)
                mFragment.startActivity(intent)
            }
        })
    }
}
