/*
 * Handles a click on one appliance tab. Each tab in allTabs is reset to unselected with its normal
 * image, then the clicked tab, the appliance image, the type label, the name and the fragment's
 * buttons are set from types[index]. A non-empty stored device name replaces the default name, and
 * the selected segment is recorded last.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R

import java.util.concurrent.atomic.AtomicReference

internal class UPICDetailFragmentUpdateApplianceTypeSegmentsInlinedForEachIndexedLambda1(
  private val tab: ImageView,
  private val index: Int,
  private val fragment: UPICDetailFragment,
  private val allTabs: AtomicReference<List<ImageView>?>,
  private val types: List<Char>,
  private val applianceImg: ImageView,
  private val applianceType: TextView,
  private val applianceName: TextView) : View.OnClickListener {

  override fun onClick(view: View) {
    // allTabs must hold a list before the first click, and types needs an entry for every tab, or
    // this loop throws.
    for ((tabIndex, item) in allTabs.get()!!.withIndex()) {
      item.isSelected = false
      item.setImageResource(fragment.tabImageResource(types[tabIndex]))
    }
    tab.isSelected = true

    if (index < types.size) {
      tab.setImageResource(fragment.clickedTabImageResource(types[index]))
      applianceImg.setImageResource(fragment.applianceImageResource(types[index]))
      applianceType.text = fragment.typeString(types[index])
      // Default name, e.g. index 2 shows the appliance string followed by " 3".
      applianceName.text = fragment.getString(R.string.v2_ha_upic_appliance) + " ${index + 1}"
      fragment.updateButtonsByType(types[index])
    }
    if (index < fragment.mDeviceNames.size) {
      if (fragment.mDeviceNames[index] != "") {
        applianceName.text = fragment.mDeviceNames[index]
      }
    }
    // Stored 1-based: clicking index 0 stores 1.
    fragment.mCurrentSelectedSegment = index + 1
  }
}
