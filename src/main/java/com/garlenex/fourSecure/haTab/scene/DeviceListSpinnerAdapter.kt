/*
 * Shows devices in a spinner. The closed spinner shows only the device's name or zone text. Each
 * drop-down row adds the area type and an icon picked from the device type. ArrayAdapter takes the
 * row count from the string list passed in, but each row's text comes from mDevices at the same
 * position. So setDevices must be given a list at least that long before the spinner draws.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device

class DeviceListSpinnerAdapter(
    context: Context,
    resourceId: Int,
    objects: List<String>
) : ArrayAdapter<String>(context, resourceId, objects) {

    /**
     * Null until setDevices runs; the !! reads below throw if a row is drawn before then.
     */
    private var mDevices: ArrayList<Device>? = null

    fun setDevices(devices: ArrayList<Device>) {
        mDevices = devices
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
        val convertView = LayoutInflater.from(context).inflate(R.layout.spinner_text, null)
        val nameTV = convertView.findViewById<TextView>(android.R.id.text1)
        nameTV.text = UIHelper.getDeviceNameOrZone(mDevices!![position])
        return convertView
    }

    fun getCustomView(position: Int, cv: View?, parent: ViewGroup): View {
        val convertView = LayoutInflater.from(context).inflate(R.layout.device_list_row_action_spinner, null)
        val nameTV = convertView.findViewById<TextView>(R.id.name_text_view)
        val areaTypeTV = convertView.findViewById<TextView>(R.id.area_type_text_view)
        val icon = convertView.findViewById<ImageView>(R.id.icon_image_view)
        nameTV.text = UIHelper.getDeviceNameOrZone(mDevices!![position])
        areaTypeTV.text = UIHelper.getAreaTypeString(mDevices!![position])
        icon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(mDevices!![position]))
        return convertView
    }
}
