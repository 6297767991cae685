/*
 * Click handler for a device group row that stores its position as the adapter's current
 * selection, makes the confirm button fully opaque and enabled, and refreshes the list.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.view.View
import android.widget.RadioButton

internal class DeviceListFragmentExpandableListAdapterGetGroupViewInlinedLetLambda1(private val adapter: DeviceListFragment.ExpandableListAdapter, private val groupPosition: Int, private val radioButton: RadioButton) : View.OnClickListener {

    override fun onClick(v: View) {
        adapter.mCurrentSelectionIndex = groupPosition
        val confirm = adapter.fragment.mConfirmButton
        confirm.alpha = 1.0f
        confirm.isEnabled = true
        adapter.fragment.mAdapter.notifyDataSetChanged()
    }
}
