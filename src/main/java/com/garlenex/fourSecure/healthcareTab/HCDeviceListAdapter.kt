/*
 * RecyclerView adapter over Medical items that passes row creation and binding to a delegate built
 * from the polling command fragment and this adapter, keeping only list indexing and size itself.
 */
package com.garlenex.fourSecure.healthcareTab

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.Medical

class HCDeviceListAdapter(private var mMedicals: ArrayList<Medical>, commandFragment: PollingCommandFragment)
    : RecyclerView.Adapter<HCDeviceListRowViewHolder>() {

    private val mDelegate = HCDeviceListAdapterDelegate(commandFragment, this)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HCDeviceListRowViewHolder = mDelegate.onCreateViewHolder(parent)

    override fun onBindViewHolder(holder: HCDeviceListRowViewHolder, position: Int) = mDelegate.onBindViewHolder(holder, mMedicals[position])

    override fun getItemCount(): Int = mMedicals.size

    /**
     * Only swaps the list reference and sends no change notification, so visible rows change on
     * the next notify or rebind.
     */
    fun setMedicals(medicals: ArrayList<Medical>) {
        mMedicals = medicals
    }
}
