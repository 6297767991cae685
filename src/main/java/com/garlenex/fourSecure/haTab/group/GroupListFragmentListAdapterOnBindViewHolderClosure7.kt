/*
 * Opens the shutter control mask for a tapped group. It records the row in the fragment's
 * mPosition, which GroupListFragmentInitShutterControlMaskClosure2 and 3 later read, fills the
 * level label from cached tag data, and then shows the mask.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.Group

/**
 * Shows the shutter control mask with the group's current shutter level.
 */
internal class GroupListFragmentListAdapterOnBindViewHolderClosure7(private val adapter: GroupListFragment.ListAdapter, private val position: Int, private val group: Group) : View.OnClickListener {

    override fun onClick(v: View) {
        adapter.fragment.mPosition = position
        val shutterControlMask = adapter.fragment.mShutterControlMask
        val shutterLevelText = shutterControlMask?.findViewById(R.id.tv_shutter_level) as TextView?
        val fragment = adapter.fragment
        val tagData = fragment.getTagData(group)

        if (shutterLevelText != null) {
            // The shutter value is scaled by ten and shown as a percent, so a value of 4 reads
            // "40%".
            shutterLevelText.text = (tagData!!.shutter.toInt() * 10).toString() + "%"
        }

        val shutterMask: RelativeLayout? = adapter.fragment.mShutterControlMask
        shutterMask?.setVisibility(View.VISIBLE)
    }
}
