/*
 * Holds the child views of one device row in the healthcare device list, so that a list adapter
 * can fill a recycled row without searching its layout again. The constructor looks up every view
 * once. Binding code can then show or hide the upper, BP, BG and BRPD blocks, the separator and
 * the user block, and write the name, date, reading and status views directly.
 */
package com.garlenex.fourSecure.healthcareTab

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R

class HCDeviceListRowViewHolder(mRootView: View) : RecyclerView.ViewHolder(mRootView) {
    /**
     * Keeps the same root view that is passed to RecyclerView.ViewHolder, under its own mutable
     * name.
     */
    var mRootView: View = mRootView
    /**
     * The block views below are whole sections of the row, so one visibility change can hide or
     * show a whole group of text fields.
     */
    var mUpperBlock: View
    var mBPBlock: View
    var mBGBlock: View
    var mBRPDBlock: View
    var mInrowSeparator: View
    var mUserBlock: View
    var mIcon: ImageView
    var mNameTextView: TextView
    var mAreaTypeTextView: TextView
    var mBpDate1TextView: TextView
    var mBpDate2TextView: TextView
    var mBPSysTextView: TextView
    var mBpDiaTextView: TextView
    var mBpPulseTextView: TextView
    var mBgDate1TextView: TextView
    var mBgDate2TextView: TextView
    var mBgGlucoseTextView: TextView
    var mBgUnitTextView: TextView
    var mBRPDNameTextView: TextView
    var mBRPDAreaTextView: TextView
    var mBRPDConnectIcon: ImageView
    var mLowBatteryImage: ImageView

    /**
     * Every id below must exist in the layout passed as mRootView, because each field has a
     * non-null type. Doing the lookups once per holder keeps the cost of findViewById out of each
     * bind.
     */
    init {
        mUpperBlock = mRootView.findViewById(R.id.upper_component)
        mBPBlock = mRootView.findViewById(R.id.bp_block)
        mBGBlock = mRootView.findViewById(R.id.bg_block)
        mBRPDBlock = mRootView.findViewById(R.id.brpd_block)
        mInrowSeparator = mRootView.findViewById(R.id.in_row_separator)
        mUserBlock = mRootView.findViewById(R.id.hc_user_block)
        mIcon = mRootView.findViewById(R.id.icon_image_view)
        mNameTextView = mRootView.findViewById(R.id.name_text_view)
        mAreaTypeTextView = mRootView.findViewById(R.id.area_type_text_view)
        mBpDate1TextView = mRootView.findViewById(R.id.bp_date1)
        mBpDate2TextView = mRootView.findViewById(R.id.bp_date2)
        mBPSysTextView = mRootView.findViewById(R.id.bp_sys_text)
        mBpDiaTextView = mRootView.findViewById(R.id.bp_dia_text)
        mBpPulseTextView = mRootView.findViewById(R.id.bp_pulse_text)
        mBgDate1TextView = mRootView.findViewById(R.id.bg_date1)
        mBgDate2TextView = mRootView.findViewById(R.id.bg_date2)
        mBgGlucoseTextView = mRootView.findViewById(R.id.bg_value)
        mBgUnitTextView = mRootView.findViewById(R.id.bg_unit)
        mBRPDNameTextView = mRootView.findViewById(R.id.brpd_name_text)
        mBRPDAreaTextView = mRootView.findViewById(R.id.brpd_area_text)
        // The connect icon and the low-battery image are ImageViews, so binding code can swap
        // their drawables instead of their text.
        mBRPDConnectIcon = mRootView.findViewById(R.id.br_connect_icon)
        mLowBatteryImage = mRootView.findViewById(R.id.status_low_battery_image_view)
    }
}
