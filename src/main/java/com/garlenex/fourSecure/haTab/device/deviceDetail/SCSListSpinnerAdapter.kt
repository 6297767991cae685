/*
 * Feeds a spinner whose entries are a hidden placeholder, a not-assigned row, then groups, then
 * devices. The closed spinner shows the not-assigned text at position 0 and a blank label at any
 * other position. Drop-down rows come from getCustomView, which maps a position first onto the
 * group list and then onto the device list. setGroups and setDevices must be called before rows
 * past position 1 are drawn.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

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
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group

@Suppress("SameParameterValue")
class SCSListSpinnerAdapter(context: Context, resourceId: Int,
                            objects: List<String>) : ArrayAdapter<String>(context, resourceId, objects) {
    /**
     * Both lists stay null until their setters run, and getCustomView dereferences them with !!.
     */
    private var mDevices: ArrayList<Device>? = null
    private var mGroups: ArrayList<Group>? = null

    fun setDevices(devices: ArrayList<Device>) {
        this.mDevices = devices
    }

    fun setGroups(groups: ArrayList<Group>) {
        this.mGroups = groups
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return if (position == 0){
            // Position 0 is built with zero height, so the placeholder never appears as a choice.
            initialSelection(true)
        } else {
            getCustomView(position, convertView, parent)
        }
    }

    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
        var convertView = cv
        // A new view is inflated on every call, and the passed-in view is not reused.
        convertView = LayoutInflater.from(context).inflate(R.layout.spinner_text, null)

        val nameTV = convertView!!.findViewById<TextView>(android.R.id.text1)
        nameTV.text = ""
        // Any other position keeps the blank label.
        if (position == 0) {
            convertView = initialSelection(false)
        }
        return convertView
    }

    override fun getCount(): Int {
        // Two extra slots cover the hidden placeholder at 0 and the not-assigned row at 1; the
        // rest of the count comes from the string list given to the constructor.
        return super.getCount() + 2
    }

    private fun initialSelection(dropdown: Boolean): View {
        val view = TextView(context)
        view.setText(R.string.v2_de_wss_not_assigned)
        val spacing = context.resources.getDimensionPixelSize(R.dimen.loginbg_height)
        view.setPadding(0, spacing, 0, spacing)
        if (dropdown) { // Hide initial selection from drop down list
            view.height = 0
        }
        return view
    }

    fun getCustomView(position: Int, cv: View?, parent: ViewGroup): View {
        var convertView = cv
        convertView = LayoutInflater.from(context).inflate(R.layout.device_list_row_action_spinner, null)

        val nameTV = convertView!!.findViewById<TextView>(R.id.name_text_view)
        val areaTypeTV = convertView.findViewById<TextView>(R.id.area_type_text_view)
        val icon = convertView.findViewById<ImageView>(R.id.icon_image_view)
        val icon_color = convertView.findViewById<ImageView>(R.id.shape_hue_status)

        // Example with 3 groups: position 4 gives datapos 2, the third group; position 5 gives
        // datapos 3, which maps to device index 3 - 3 = 0.
        val datapos = position - 2

        if (position == 1) {
            // Not Assigned
            nameTV.text = UIHelper.getResString(R.string.v2_de_wss_not_assigned)
            areaTypeTV.visibility = View.GONE
            icon.visibility = View.INVISIBLE
            icon_color.visibility = View.GONE
        } else if (position < mGroups!!.size + 2) {
            // Groups
            val group = mGroups!![datapos]
            val devices = DevicesCenter.getInstace().getDevicesByGroupID(group.mId)

            nameTV.text = mGroups!![datapos].mName
            areaTypeTV.visibility = View.GONE
            icon.setImageResource(UIHelper.mapTypeToTagGroupIconResourceID(mGroups!![datapos]))
            icon_color.visibility = View.VISIBLE
        } else {
            // Devices
            nameTV.text = UIHelper.getDeviceNameOrZone(mDevices!![datapos - mGroups!!.size])
            areaTypeTV.text = UIHelper.getAreaTypeString(mDevices!![datapos - mGroups!!.size])
            icon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(mDevices!![datapos - mGroups!!.size]))
            icon_color.visibility = View.VISIBLE
        }

        return convertView
    }

}
