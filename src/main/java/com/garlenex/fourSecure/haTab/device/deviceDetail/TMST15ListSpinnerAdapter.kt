/*
 * Spinner adapter that puts a fixed "not assigned" entry at position 0 and lists groups, then
 * devices, after it. The closed spinner shows that entry only at position 0 and a blank row
 * otherwise. The dropdown shows groups before devices, each with an icon. setGroups and setDevices
 * must be called before the dropdown draws rows past 0, and the constructor's string list must be
 * as long as groups plus devices together, because it alone sets the count.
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

class TMST15ListSpinnerAdapter : ArrayAdapter<String> {
    private var mDevices: ArrayList<Device>? = null
    private var mGroups: ArrayList<Group>? = null

    constructor(context: Context, resourceId: Int, objects: List<String>)
            : super(context, resourceId, objects)

    fun setDevices(devices: ArrayList<Device>) {
        this.mDevices = devices
    }

    fun setGroups(groups: ArrayList<Group>) {
        this.mGroups = groups
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // At position 0 the dropdown gets a zero-height placeholder, so the entry keeps its index
        // but is not shown in the open list.
        return if (position == 0) initialSelection(true) else getCustomView(position, convertView, parent)
    }

    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
        var cv = cv
        // convertView is ignored: a new row is inflated and cleared on each call, so any selection
        // other than 0 shows blank text.
        cv = LayoutInflater.from(context).inflate(R.layout.spinner_text, null)
        val nameTV = cv!!.findViewById<TextView>(android.R.id.text1)
        nameTV.text = ""
        if (position == 0) {
            return initialSelection(false)
        }
        return cv
    }

    override fun getCount(): Int {
        // The extra slot is the placeholder at index 0, so each later position is shifted by one.
        return super.getCount() + 1
    }

    private fun initialSelection(dropdown: Boolean): View {
        //Use this for any nessecary changes to drop down
        val view = TextView(context)
        view.setText(R.string.v2_de_wss_not_assigned)
        val spacing = context.resources.getDimensionPixelSize(
                R.dimen.loginbg_height)
        view.setPadding(0, spacing, 0, spacing)
        if (dropdown) {
            view.height = 0
        }

        return view
    }

    fun getCustomView(position: Int, cv: View?, parent: ViewGroup): View {
        val layout = LayoutInflater.from(context).inflate(R.layout.device_list_row_action_spinner, null)
        val nameTV = layout.findViewById<TextView>(R.id.name_text_view)
        val areaTypeTV = layout.findViewById<TextView>(R.id.area_type_text_view)
        val icon = layout.findViewById<ImageView>(R.id.icon_image_view)

        // With 2 groups, positions 1 and 2 map to groups 0 and 1, and position 3 maps to device
        // 3-1-2 = 0.
        if (position - 1 < mGroups!!.size) {
            val group = mGroups!![position - 1]
            DevicesCenter.getInstace().getDevicesByGroupID(group.mId)
            nameTV.text = mGroups!![position - 1].mName
            areaTypeTV.visibility = View.GONE
            icon.setImageResource(R.drawable.group_switch)
        } else {
            nameTV.text = UIHelper.getDeviceNameOrZone(mDevices!![position - 1 - mGroups!!.size])
            areaTypeTV.text = UIHelper.getAreaTypeString(mDevices!![position - 1 - mGroups!!.size])
            icon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(mDevices!![position - 1 - mGroups!!.size]))
        }

        return layout
    }
}
