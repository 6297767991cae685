/*
 * Holds one row of the multi-select device list, looking up its name text, area type text and
 * checkbox once when the row view is created so that each bind can reuse them.
 */
package com.garlenex.fourSecure.haTab.room

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.garlenex.fourSecure.R

class MultiDeviceListRowViewHolder(var mRootView : View) : RecyclerView.ViewHolder(mRootView) {
    // Controls
    var mNameTextView: TextView = mRootView.findViewById(R.id.name_text_view)
    var mAreaTypeTextView: TextView = mRootView.findViewById(R.id.area_type_text_view)
    var mCheckBox: CheckBox = mRootView.findViewById(R.id.checkbox)
}
