package com.garlenex.fourSecure.drawerMenu.brpd

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import com.garlenex.fourSecure.R

/**
 * ViewHolder for the Device recycler view.
 *
 * @param mRoot The root view of row.
 */
class bindDeviceListRowViewHolder(
        /**
         * The root view of row.
         */
        var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
    /**
     * Image view for displaying an icon.
     */
    var mImage: ImageView

    /**
     * Textview for displaying the device name.
     */
    var mNameTextView: TextView

    /**
     * Textview for displaying the device type.
     */
    var mTypeTextView: TextView

    /**
     * Textview for displaying the device id.
     */
    var mIdTextView: TextView

    /**
     * Radio button found next to the row for selecting the device.
     */
    var mRadioButton: RadioButton

    /**
     * Looks up the row's child views.
     */
    init {
        // These lookups run once per holder, so binding reuses the references instead of searching
        // the view tree for every row. Each ID must exist in the inflated row layout.
        mImage = mRoot.findViewById(R.id.icon_image_view)
        mNameTextView = mRoot.findViewById(R.id.name_text_view)
        mTypeTextView = mRoot.findViewById(R.id.area_type_text_view)
        mIdTextView = mRoot.findViewById(R.id.device_id_text_view)
        mRadioButton = mRoot.findViewById(R.id.radio_button)
    }
}
