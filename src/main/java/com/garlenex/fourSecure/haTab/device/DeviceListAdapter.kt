package com.garlenex.fourSecure.haTab.device

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.Device

/**
 * [RecyclerView.Adapter] for a list of devices; view creation and binding are handled by [DeviceListAdapterDelegate]
 * @property mDevices list of device
 * @property mHasFavorites flag favorites
 * @property mHasDetail flag detail
 * @property mDelegate instance of [DeviceListAdapterDelegate]
 */
class DeviceListAdapter(private var mDevices: ArrayList<Device>, private val mHasFavorites: Boolean, private val mHasDetail: Boolean, isAllDevicesRow: Boolean, commandFragment: PollingCommandFragment) : RecyclerView.Adapter<DeviceListRowViewHolder>() {
    private val mDelegate: DeviceListAdapterDelegate

    init {
        this.mDelegate = DeviceListAdapterDelegate(commandFragment, this)
        this.mDelegate.setIsAllDevicesRow(isAllDevicesRow)
    }

    /**
     * viewType is not passed to the delegate, so every row gets the same kind of holder, whatever
     * getItemViewType returned.
     */
    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceListRowViewHolder {
        val viewHolder = mDelegate.onCreateViewHolder(parent)
        // The detail flag is fixed for the adapter's lifetime and applied to each holder when it
        // is created, not when it is bound.
        viewHolder.setHasDetail(mHasDetail)

        return viewHolder
    }

    public override fun onBindViewHolder(holder: DeviceListRowViewHolder, position: Int) {
        val device = mDevices[position]

        mDelegate.onBindViewHolder(holder, device)
    }

    public override fun getItemViewType(position: Int): Int {
        val device = mDevices[position]
        return mDelegate.getItemViewType(device)
    }

    override fun getItemCount(): Int {
        return mDevices.size
    }

    /**
     * Only the list reference changes; getItemCount and binding read the new list from then on.
     */
    fun setDevices(devices: ArrayList<Device>) {
        mDevices = devices
    }
}
