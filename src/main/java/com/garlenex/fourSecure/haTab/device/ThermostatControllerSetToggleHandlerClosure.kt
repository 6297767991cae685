/*
 * Handles taps on a thermostat on/off switch: it stops the device model from refreshing, works out
 * which mode and setpoints to restore, then sends a turn-on or turn-off command through
 * ThermostatController. If the current thermoMode is one of the "9"-prefixed off variants, the
 * restore mode is that code with the "9" removed. The setpoints come from the device fields, or
 * from the away fields for 9240. The wrapped listener is called last, after the command has been
 * issued.
 */
package com.garlenex.fourSecure.haTab.device

import android.support.v7.widget.SwitchCompat
import android.view.View

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Device

/**
 * Wraps onClickListener so the thermostat command is issued before the caller's own click handling
 * runs.
 */
internal class ThermostatControllerSetToggleHandlerClosure (private val device: Device,
                                private val commandFragment: CommandFragment,
                                private val responseListener: VolleyResponseListener,
                                private val errorListener: VolleyErrorListener,
                                private val showProgress: Boolean,
                                private val onClickListener: View.OnClickListener) :
                                            View.OnClickListener {

    override fun onClick(view: View?) {
        //Prevent the device from being updated
        device.doNotUpdate(1)

        // The view must be a SwitchCompat. A null or any other view type throws
        // ClassCastException.
        val toggleView = view as SwitchCompat
        val currentMode = device.thermoMode
        // For any mode outside the four handled below, these defaults are passed on: an empty mode
        // and 0/0 setpoints. For example, mode "2" gives "", 0, 0.
        var previousMode = ""
        var previousHeatSetpoint = 0
        var previousCoolSetpoint = 0

        LogUtils.d("climax.4secure", device.toString())

        // Modes starting with "9" are the "off" variants of the mode to restore
        if (currentMode.startsWith("9")) {
            when (currentMode) {
                "9001" -> {
                    previousMode = "1"
                    // Integer.valueOf throws NumberFormatException if the stored setpoint string
                    // is not a whole number.
                    previousHeatSetpoint = Integer.valueOf(device.thermoSetpointHeat)!!
                    previousCoolSetpoint = Integer.valueOf(device.thermoSetpointCool)!!
                }
                "9003" -> {
                    previousMode = "3"
                    previousHeatSetpoint = Integer.valueOf(device.thermoSetpointHeat)!!
                    previousCoolSetpoint = Integer.valueOf(device.thermoSetpointCool)!!
                }
                "9004" -> {
                    previousMode = "4"
                    previousHeatSetpoint = Integer.valueOf(device.thermoSetpointHeat)!!
                    previousCoolSetpoint = Integer.valueOf(device.thermoSetpointCool)!!
                }
                "9240" -> {
                    // Worked case: "9240" restores mode "240" using the away setpoints rather than
                    // the normal heat/cool ones.
                    previousMode = "240"
                    previousHeatSetpoint = Integer.valueOf(device.thermoSetpointHeatAway)!!
                    previousCoolSetpoint = Integer.valueOf(device.thermoSetpointCoolAway)!!
                }
            }
        }

        // isChecked already holds the new state when onClick fires, so checked means the user just
        // switched the thermostat on.
        if (toggleView.isChecked) {
            // Turn on
            ThermostatController.doTurnOnThermostatControl(commandFragment, responseListener, errorListener,
                    showProgress, device, previousMode, previousHeatSetpoint, previousCoolSetpoint)
        } else {
            // Turn off
            ThermostatController.doTurnOffThermostatControl(commandFragment, responseListener, errorListener,
                    showProgress, device)
        }

        // Runs after the command call so the wrapped listener sees the switch with its command
        // already dispatched.
        onClickListener.onClick(view)
    }

}
