/*
 * Handles a device row's seek bar: while the user drags it shows the level as a percent and
 * adjusts the row icon, and when the drag ends it sends one control request through the delegate.
 * Progress is multiplied by ten, so both the shown and the sent level move in steps of ten.
 * onStartTrackingTouch calls device.doNotUpdate(0) and onStopTrackingTouch calls doNotUpdate(1),
 * bracketing each drag. Changes not made by the user leave the text and icon alone.
 */
package com.garlenex.fourSecure.haTab.device

import android.widget.SeekBar
import android.widget.TextView
import com.garlenex.fourSecure.models.Device

class DeviceListAdapterDelegateSetDeviceDynamicControlClosure internal constructor(
    internal val delegate: DeviceListAdapterDelegate,
    internal val percentTextView: TextView,
    internal val device: Device,
    internal val holder: DeviceListRowViewHolder
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Update progress text view
            val dimLevel = progress * 10
            percentTextView.text = dimLevel.toString()+"%"
            // Show the dimmer icon only when the level is above zero
            if (device.type == "device_type.dimmer" || device.type == "device_type.dimmer_meter") {
                // Dimmer icons are either fully hidden at level 0 or fully shown at any higher
                // level, with no alpha in between.
                if (dimLevel > 0) {
                    holder.mIcon.alpha = 1.0f
                } else {
                    holder.mIcon.alpha = 0.0f
                }
            }
            // Update the shutter icon
            if (device.type == "device_type.shutter") {
                delegate.updateShutterIconDimLevel(this.holder, dimLevel)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        this.device.doNotUpdate(0)

        // This prevents the parent view from intercepting the touch events
        var view = seekBar.getParent()
        view.requestDisallowInterceptTouchEvent(true)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        this.device.doNotUpdate(1)
        // Let the parent view intercept touch events again
        var v = seekBar.getParent()
        v.requestDisallowInterceptTouchEvent(false)
        // The level is read once, at release, so a drag sends one request however many
        // onProgressChanged calls it produced.
        val dimLevel = seekBar.progress * 10
        // Zero switches the device off and sends "0" with no params; any other level sends "1"
        // with the level under dimmer_power_level, so progress 4 sends "40".
        if (dimLevel == 0) {
            device.setSwitchedOff()
            delegate.doDeviceControlRequest(
                device, "0", null,
                DeviceListAdapterDelegateSetDeviceDynamicControlOnStopTrackingTouchClosure1x1(holder.mToggle),
                DeviceListAdapterDelegateSetDeviceDynamicControlOnStopTrackingTouchClosure1x2
            )
        } else {
            device.setSwitchedOn()
            device.setStatusDimLevel(dimLevel.toString())
            val params = HashMap<String, String>()
            params.put("dimmer_power_level", dimLevel.toString())
            delegate.doDeviceControlRequest(
                device, "1", params,
                DeviceListAdapterDelegateSetDeviceDynamicControlOnStopTrackingTouchClosure1x3(holder.mToggle),
                DeviceListAdapterDelegateSetDeviceDynamicControlOnStopTrackingTouchClosure1x4
            )
        }
    }
}
