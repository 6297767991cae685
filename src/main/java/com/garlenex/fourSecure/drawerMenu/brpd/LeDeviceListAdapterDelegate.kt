/*
 * Creates and fills rows in a list of Bluetooth LE devices for BRPDFragment, showing each device's
 * name and address. Tapping a row first stops the fragment's scan and then asks it to bond that
 * device.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.bluetooth.BluetoothDevice
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.garlenex.fourSecure.R

class LeDeviceListAdapterDelegate(private val mFragment: BRPDFragment, private val mAdapter: RecyclerView.Adapter<*>) {

    fun onCreateViewHolder(parent: ViewGroup): LeDeviceListRowViewHolder {
        val view = LayoutInflater.from(mFragment.context).inflate(R.layout.ble_device_list_item, parent, false)
        return LeDeviceListRowViewHolder(view)
    }

    fun onBindViewHolder(holder: LeDeviceListRowViewHolder, device: BluetoothDevice) {
        holder.mNameTextView.text = device.name
        holder.mMacTextView.text = device.address

        // The listener captures the device for this position, so a recycled holder gets a fresh
        // listener on each bind.
        holder.mRoot.setOnClickListener {
            mFragment.stopScan()
            mFragment.bond(device)
        }
    }
}
