/*
 * Keeps references to the child views of one device-list row, each looked up once when the holder
 * is built so binding code can set them directly. When it is built, the holder also shows either
 * the favorite checkbox or a spacer, depending on the current app type. The row's lower part holds
 * several alternative controls. showDynamicControlType hides the pooled ones and then shows at
 * most one, chosen by an integer code from the companion object. setHasDetail switches the row's
 * clickability together with the detail marker's visibility.
 */
package com.garlenex.fourSecure.haTab.device

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.AppType

/**
 * Binding code writes to the views held here and then calls showDynamicControlType and
 * setHasDetail. Because RecyclerView reuses holders, each bind must set every state again, or it
 * keeps the state of the row bound before.
 */
class DeviceListRowViewHolder(mRootView: View) : RecyclerView.ViewHolder(mRootView) {
    /**
     * The constructor parameter is not itself a property, so it is kept here; setHasDetail changes
     * the clickability of this view.
     */
    var mRootView: View = mRootView

    /**
     * These properties are non-null and have no initializer, so the init block must assign each
     * one before the holder is usable.
     */
    var mIcon: ImageView
    var mDimmerIconBase: ImageView
    var mStatusFaultWrapper: View
    var mDetailMarker: View
    var mDetailMarkerforDBT: View
    var mIconFault: ImageView
    var mIconByPass: ImageView
    var mIconLowBattery: ImageView
    var mFavoriteIcon: CheckBox
    var mSpaceHolder: View
    var mDescriptionTextView: TextView
    var mRSTextview:TextView
    var mTSextview:TextView
    var mRSTSView:View
    var mRSPart:View
    var mRightPart:View
    var mRSTSSeparator:View
    var mSeekbar: View
    var mIconHueColor: View
    var mIconHueShapeColor: ImageView
    var mNameTextView: TextView
    var mAreaTypeTextView: TextView
    var mToggle: SwitchCompat
    var mSwitchStatusTextView: TextView
    var mImagebutton:ImageView
    var mDynamicControl:View
    var mUpperComponent:View
    var mInrowSeparator:View
    var mDynamicControlStatusTextView:View
    var mDynamicControlShutterButtons:View
    var mDynamicControlWssButtons:View
    var mDynamicControlSeekbar:View
    var mDynamicControlThermostat:View
    var mDynamicControlStatusImageView:View
    var mDynamicControlAQS:View
    var mDynamicControlLux:View
    var mDynamicControlTaiseia:View
    var mDynamicControlWCS:View
    var mDynamicControldbt:View
    var mDynamicControldbt_btn:View

    // Lower-row controls that are hidden before one of them is shown
    private val mDynamicControlViewPool: ArrayList<View> = ArrayList()

    init {
        // Each explicit cast throws if the layout has no view with that id or the view has a
        // different type, so a layout change shows up when the holder is built.
        mIcon = mRootView.findViewById(R.id.icon_image_view) as ImageView
        mDimmerIconBase = mRootView.findViewById(R.id.dimmer_icon_base_image_view) as ImageView
        mStatusFaultWrapper = mRootView.findViewById(R.id.status_fault_wrapper) as View
        mDetailMarker = mRootView.findViewById(R.id.more_marker)
        mDetailMarkerforDBT = mRootView.findViewById(R.id.more_marker_dbt)
        mIconFault = mRootView.findViewById(R.id.status_supervision_fault_image_view) as ImageView
        mIconByPass = mRootView.findViewById(R.id.status_bypass_fault_image_view) as ImageView
        mIconLowBattery = mRootView.findViewById(R.id.status_low_battery_image_view) as ImageView

        mFavoriteIcon = mRootView.findViewById(R.id.favorite_checkbox) as CheckBox
        mSpaceHolder = mRootView.findViewById(R.id.spaceholder) as View

        mDescriptionTextView = mRootView.findViewById(R.id.description_text_view) as TextView
        mRSTextview = mRootView.findViewById(R.id.humidity_text_view) as TextView
        mTSextview = mRootView.findViewById(R.id.temperature_text_view) as TextView
        mRSTSView = mRootView.findViewById(R.id.rsts_component) as View
        mRSPart = mRootView.findViewById(R.id.rs_part) as View
        mRightPart = mRootView.findViewById(R.id.right_part) as View
        mRSTSSeparator = mRootView.findViewById(R.id.tsrs_separator) as View
        mSeekbar = mRootView.findViewById(R.id.seekBar) as View
        mIconHueColor = mRootView.findViewById(R.id.hue_status_block) as View
        mIconHueShapeColor = mRootView.findViewById(R.id.shape_hue_status) as ImageView
        mNameTextView = mRootView.findViewById(R.id.name_text_view) as TextView
        mAreaTypeTextView = mRootView.findViewById(R.id.area_type_text_view) as TextView
        mToggle = mRootView.findViewById(R.id.toggle) as SwitchCompat
        mSwitchStatusTextView = mRootView.findViewById(R.id.switch_status_text_view) as TextView
        mImagebutton=mRootView.findViewById(R.id.imagebutton)
        mDynamicControl=mRootView.findViewById(R.id.lower_component)
        mUpperComponent=mRootView.findViewById(R.id.upper_component)
        mInrowSeparator=mRootView.findViewById(R.id.in_row_separator)
        mDynamicControlStatusTextView=mRootView.findViewById(R.id.dynamic_control_text_only)
        mDynamicControlShutterButtons=mRootView.findViewById(R.id.dynamic_control_window_covering_buttons)
        mDynamicControlWssButtons=mRootView.findViewById(R.id.dynamic_control_wss_buttons)
        mDynamicControlSeekbar=mRootView.findViewById(R.id.dynamic_control_dim_level_slider)
        mDynamicControlThermostat=mRootView.findViewById(R.id.dynamic_control_thermostat)
        mDynamicControlStatusImageView=mRootView.findViewById(R.id.dynamic_control_image_only)
        mDynamicControlAQS=mRootView.findViewById(R.id.dynamic_control_aqs)
        mDynamicControlLux=mRootView.findViewById(R.id.dynamic_control_lux)
        mDynamicControlTaiseia=mRootView.findViewById(R.id.dynamic_control_taiseia)
        mDynamicControlWCS=mRootView.findViewById(R.id.dynamic_control_wcs)
        mDynamicControldbt=mRootView.findViewById(R.id.dynamic_control_dbt_textview)
        mDynamicControldbt_btn=mRootView.findViewById(R.id.dynamic_control_dbt_buttons)

        // Only these views are hidden by showDynamicControlType. Their order happens to match
        // codes 0 to 10, but selection goes through the if-chain and not by index.
        mDynamicControlViewPool.add(mDynamicControlStatusTextView)
        mDynamicControlViewPool.add(mDynamicControlShutterButtons)
        mDynamicControlViewPool.add(mDynamicControlWssButtons)
        mDynamicControlViewPool.add(mDynamicControlSeekbar)
        mDynamicControlViewPool.add(mDynamicControlThermostat)
        mDynamicControlViewPool.add(mDynamicControlStatusImageView)
        mDynamicControlViewPool.add(mDynamicControlAQS)
        mDynamicControlViewPool.add(mDynamicControlLux)
        mDynamicControlViewPool.add(mDynamicControlTaiseia)
        mDynamicControlViewPool.add(mDynamicControlWCS)
        mDynamicControlViewPool.add(mDynamicControldbt)
        // This runs once per holder, so a row reflects AppType.current as it was when the holder
        // was built.
        setHasFavorite(AppType.current == AppType._4Control)
    }

    /**
     * Exactly one of the checkbox and the spacer is visible. GONE frees its space, so the spacer
     * fills that space when the checkbox is absent.
     */
    private fun setHasFavorite(hasFavorite: Boolean) {
        if (hasFavorite == false) {
            mFavoriteIcon.visibility = View.GONE
            mSpaceHolder.visibility = View.VISIBLE
        } else {
            mFavoriteIcon.visibility = View.VISIBLE
            mSpaceHolder.visibility = View.GONE
        }
    }

    /**
     * INVISIBLE keeps the marker's space, so text in rows with and without details lines up. A row
     * without details also stops taking clicks on its root view.
     */
    fun setHasDetail(hasDetail: Boolean) {
        if (hasDetail == false) {
            mRootView.isClickable = false
            mDetailMarker.visibility = View.INVISIBLE
        } else {
            mRootView.isClickable = true
            mDetailMarker.visibility = View.VISIBLE
        }
    }

    /**
     * All pooled views are hidden first, so a recycled holder drops the control shown for its
     * previous device. For example, code 3 hides all eleven views and then shows only the
     * dim-level slider. A code that matches no branch, such as -1 or 11, leaves every pooled
     * control hidden.
     */
    fun showDynamicControlType(controlType: Int) {
        for ( view in mDynamicControlViewPool ) {
            view.visibility = View.GONE
        }

        // The branches compare with == against the companion values, and at most one branch
        // matches, so at most one pooled view ends up visible.
        if (controlType == DYNAMIC_CONTROL_TYPE_TEXT_VIEW) {
            mDynamicControlStatusTextView.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_WINDOW_COVERING_BUTTONS) {
            mDynamicControlShutterButtons.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_WSS_BUTTONS) {
            mDynamicControlWssButtons.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_SEEKBAR) {
            mDynamicControlSeekbar.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_THERMOSTAT) {
            mDynamicControlThermostat.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_IMAGE) {
            mDynamicControlStatusImageView.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_AQS) {
            mDynamicControlAQS.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_LUX) {
            mDynamicControlLux.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_TAISEIA) {
            mDynamicControlTaiseia.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_SWITCH) {
            mDynamicControlWCS.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_DBT) {
            mDynamicControldbt.visibility = View.VISIBLE
        }
    }

    /**
     * Plain vals rather than const, read through the companion. Each value from 0 to 10 is used by
     * exactly one branch of showDynamicControlType.
     */
    companion object {
        val DYNAMIC_CONTROL_TYPE_TEXT_VIEW = 0
        val DYNAMIC_CONTROL_TYPE_WINDOW_COVERING_BUTTONS = 1
        val DYNAMIC_CONTROL_TYPE_WSS_BUTTONS = 2
        val DYNAMIC_CONTROL_TYPE_SEEKBAR = 3
        val DYNAMIC_CONTROL_TYPE_THERMOSTAT = 4
        val DYNAMIC_CONTROL_TYPE_IMAGE = 5
        val DYNAMIC_CONTROL_TYPE_AQS = 6
        val DYNAMIC_CONTROL_TYPE_LUX = 7
        val DYNAMIC_CONTROL_TYPE_TAISEIA = 8
        val DYNAMIC_CONTROL_TYPE_SWITCH = 9
        /**
         * A new control type needs a new code here, its view looked up and added to the pool in
         * init, and a matching branch in showDynamicControlType.
         */
        val DYNAMIC_CONTROL_TYPE_DBT = 10
    }
}
