/*
 * Holds one scene row's view and looks up its name TextView and RadioButton once, so the delegate
 * can bind text, the checked state and the click handler directly.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.garlenex.fourSecure.R

class SceneSelectListRowViewHolder(root: View) : RecyclerView.ViewHolder(root) {
    var mRoot: View = root
    var mNameTextView: TextView = root.findViewById(R.id.description_text_view) as TextView
    var mRadioButton: RadioButton = root.findViewById(R.id.radio_button) as RadioButton
}
