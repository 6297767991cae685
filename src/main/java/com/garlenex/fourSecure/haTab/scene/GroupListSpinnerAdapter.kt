/*
 * Shows groups in a spinner. The closed spinner shows only the group name. Each drop-down row adds
 * how many devices the group holds and an icon chosen by the group type. ArrayAdapter takes the
 * row count from the string list passed in, but row content is read from mGroups at the same
 * position. So setGroups must be given a list at least that long before the spinner draws. The
 * device count is looked up in DevicesCenter each time a row is built.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group

class GroupListSpinnerAdapter(
    context: Context,
    resourceId: Int,
    objects: List<String>
) : ArrayAdapter<String>(context, resourceId, objects) {

    /**
     * Null until setGroups runs; the !! reads below throw if a row is drawn first.
     */
    private var mGroups: ArrayList<Group>? = null

    fun setGroups(groups: ArrayList<Group>) {
        mGroups = groups
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
        val convertView = LayoutInflater.from(context).inflate(R.layout.spinner_text, null)
        val nameTV = convertView.findViewById<TextView>(android.R.id.text1)
        nameTV.text = mGroups!![position].mName
        return convertView
    }

    fun getCustomView(position: Int, cv: View?, parent: ViewGroup): View {
        val convertView = LayoutInflater.from(context).inflate(R.layout.group_list_row_action_spinner, null)
        val nameTV = convertView.findViewById<TextView>(R.id.name_text_view)
        val countTV = convertView.findViewById<TextView>(R.id.count_text_view)
        val icon = convertView.findViewById<ImageView>(R.id.icon_image_view)
        val iconHueColor = convertView.findViewById<ImageView>(R.id.shape_hue_status)
        val group = mGroups!![position]
        val deviceList = DevicesCenter.getInstace().getDevicesByGroupID(group.mId)
        nameTV.text = mGroups!![position].mName
        // For a group with 3 devices this gives "3 " followed by the localized devices label.
        countTV.text = deviceList.size.toString() + " " + MyApplication.getInstance().getString(R.string.v2_ha_group_devices)

        // A type not listed here leaves the icon from the row layout unchanged.
        when {
            group.mType == "dimmer" -> icon.setImageResource(R.drawable.group_dimmer)
            group.mType == "switch" -> icon.setImageResource(R.drawable.group_switch)
            group.mType == "radiator" -> icon.setImageResource(R.drawable.group_radiator)
            // Hue groups also tint the swatch with the default hue color; the cast requires the
            // swatch's background to be a GradientDrawable.
            group.mType == "hue" -> {
                icon.setImageResource(R.drawable.group_hue)
                (iconHueColor.background as GradientDrawable).setColor(ContextCompat.getColor(context, R.color.hue_default_corlor))
            }
            group.mType == "thermostat" -> icon.setImageResource(R.drawable.group_thermostat)
            group.mType == "shutter" -> icon.setImageResource(R.drawable.group_shutter)
        }
        return convertView
    }
}
