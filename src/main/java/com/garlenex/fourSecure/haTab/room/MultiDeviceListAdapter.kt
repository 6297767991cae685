/*
 * Shows a list of devices with a checkbox on each row and records which rows are ticked.
 * MultiDeviceListAdapterDelegate builds the rows and shows each name, while this adapter keeps the
 * selection in two parallel stores. mCheckedIds drives the checkbox state on bind, and mSelectList
 * is what getSelectItems reads. A click flips the row's flag in both stores and then redraws the
 * list.
 */
package com.garlenex.fourSecure.haTab.room

import android.support.v7.widget.RecyclerView
import android.util.SparseBooleanArray
import android.view.ViewGroup

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device

class MultiDeviceListAdapter(private var mDevices: ArrayList<Device>, commandFragment : CommandFragment) : RecyclerView.Adapter<MultiDeviceListRowViewHolder>() {
    private val mDelegate : MultiDeviceListAdapterDelegate = MultiDeviceListAdapterDelegate(commandFragment, this)
    var mSelectList = arrayListOf<Boolean>()
    var mCheckedIds = SparseBooleanArray()

    init{
        val size = mDevices.size
        for (i in 0..size)
            mSelectList.add(false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiDeviceListRowViewHolder {
        val viewHolder = mDelegate.onCreateViewHolder(parent)
        return viewHolder
    }

    override fun onBindViewHolder(holder: MultiDeviceListRowViewHolder, position: Int) {
        val device = mDevices[position]
        mDelegate.onBindViewHolder(holder,device)

        // SparseBooleanArray.get returns false for positions never stored, so rows never ticked,
        // or unticked again, show as unchecked.
        holder.mCheckBox.setChecked(mCheckedIds.get(position))
        holder.mCheckBox.setOnClickListener {
            // The state is read when the click happens, using the position captured at this bind.
            val newState = !mCheckedIds.get(position)
            checkCheckBox(position,newState) }
    }

    override fun getItemCount(): Int {
        return mDevices.size
    }

    fun setDevices(devices:ArrayList<Device>){
        this.mDevices = devices
    }

    /**
     * Keeps each device whose flag in mSelectList is true, in list order; with nothing ticked the
     * result is empty.
     */
    fun getSelectItems():ArrayList<Device> {
        val array = arrayListOf<Device>()
        for( i in mDevices.indices)
        {
            if(mSelectList[i])
                array.add(mDevices[i])
        }

        return array

    }
    private fun checkCheckBox(pos: Int,value:Boolean) {
        if (value) {
            mCheckedIds!!.put(pos, true)
            mSelectList!!.set(pos,true)
        } else {
            // Deleting the entry instead of storing false leaves only ticked positions in the
            // sparse array.
            mCheckedIds!!.delete(pos)
            mSelectList!!.set(pos,false)
        }

        // Every row is rebound, so each checkbox picks up the new state.
        notifyDataSetChanged()
    }

}
