/*
 * Builds and fills the rows for MultiDeviceListAdapter. It inflates the multi-select row layout
 * from the command fragment's activity. On each bind it first resets both text colours to the
 * general text colour, then writes the device name or zone and the area type taken from UIHelper.
 */
package com.garlenex.fourSecure.haTab.room

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device

class MultiDeviceListAdapterDelegate(private val mCommandFragment: CommandFragment, private val mAdapter : RecyclerView.Adapter<*>)  {
    fun onCreateViewHolder(parent: ViewGroup) : MultiDeviceListRowViewHolder {
        // The fragment must be attached, because the !! checks throw when it has no activity.
        val v = LayoutInflater.from(mCommandFragment!!.activity!!)
                .inflate(R.layout.device_list_row_multi, parent, false)
        return MultiDeviceListRowViewHolder(v)
    }
    fun onBindViewHolder(holder: MultiDeviceListRowViewHolder, device: Device) {
        // Resetting first means a recycled holder starts from the same colours, whatever it showed
        // before.
        resetViewHolder(holder)
        setDeviceName(holder, device)

        if (device.mDebugString != "") {
        }
    }

    private fun resetViewHolder(holder : MultiDeviceListRowViewHolder) {
        // The context !! throws if the fragment is detached when a row is bound.
        holder.mNameTextView.setTextColor(ContextCompat.getColor(mCommandFragment.context!!, R.color.generalTextColor))
        holder.mAreaTypeTextView.setTextColor(ContextCompat.getColor(mCommandFragment.context!!, R.color.generalTextColor))
    }

    private fun setDeviceName(holder : MultiDeviceListRowViewHolder, device : Device) {
        val nameString = UIHelper.getDeviceNameOrZone(device)
        holder.mNameTextView.text = nameString
        val areaTypeString = UIHelper.getAreaTypeString(device)
        holder.mAreaTypeTextView.text = areaTypeString
    }
}
