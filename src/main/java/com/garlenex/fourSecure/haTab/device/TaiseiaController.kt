package com.garlenex.fourSecure.haTab.device

import android.support.v7.widget.SwitchCompat
import android.view.View

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Device

import org.json.JSONException
import org.json.JSONObject

/**
 * Sends control commands for Taiseia devices<br></br>
 */
object TaiseiaController {
    /**
     * Event handler when clicking switch on/off Taiseia device
     * @param commandFragment instance of [CommandFragment]
     * @param onClickListener [View.OnClickListener]
     * @param responseListener [VolleyResponseListener]
     * @param errorListener [VolleyErrorListener]
     * @param showProgress show progress GUI or not
     * @param toggle instance of [SwitchCompat]
     * @param device instance of [Device]
     */
    fun setToggleHandler(
        commandFragment: CommandFragment, onClickListener: View.OnClickListener,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        toggle: SwitchCompat,
        device: Device
    ) {
        toggle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The device is marked before the request is built, so this happens even if
                // building params fails.
                device.doNotUpdate(1)
                val params = JSONObject()
                // The cast assumes the click came from a SwitchCompat; this handler is only set on
                // toggle.
                val toggle = view as SwitchCompat
                try {
                    // Area and zone go out as JSON numbers, not strings. For example, area "2" is
                    // sent as 2.
                    val area = Integer.valueOf(device.area)!!
                    params.put("area", area)

                    val zone = Integer.valueOf(device.zone)!!
                    params.put("zone", zone)

                    params.put("device_sid", device.sid)

                    // SwitchCompat flips its checked state before calling click listeners, so this
                    // is the state the user just chose.
                    if (toggle.isChecked) {
                        // Here power is sent as the string "1" or "0", not as a number.
                        params.put("power", "1")
                    } else {
                        params.put("power", "0")
                    }
                } catch (e: JSONException) {
                    if (e.message != null) {
                        LogUtils.d("climax.4secure", e.message!!)
                    }
                }

                commandFragment.sendRESTCommand(
                    HomePortalCommands.DEVICE_TAISEIA, GlobalInfo.sToken,
                    params, responseListener, errorListener, showProgress, null
                )
                // The caller's listener runs only after the request has been handed to
                // sendRESTCommand.
                onClickListener.onClick(view)
            }
        })
    }

    /**
     * Send command to change mode of Taiseia device
     * @param taiseiaMode: new mode
     * @param commandFragment instance of [CommandFragment]
     * @param responseListener [VolleyResponseListener]
     * @param errorListener [VolleyErrorListener]
     * @param showProgress show progress GUI or not
     * @param device instance of [Device]
     */
    fun doChangeMode(
        taiseiaMode: String,
        commandFragment: CommandFragment, responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener, showProgress: Boolean, device: Device
    ) {
        val params = JSONObject()
        try {
            val area = Integer.valueOf(device.area)!!
            params.put("area", area)

            val zone = Integer.valueOf(device.zone)!!
            params.put("zone", zone)

            params.put("device_sid", device.sid)

            // The mode string is sent exactly as given, with no check against a set of known
            // modes.
            params.put("mode", taiseiaMode)
        } catch (e: JSONException) {
            if (e.message != null) {
                LogUtils.d("climax.4secure", e.message!!)
            }
        }

        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_TAISEIA, GlobalInfo.sToken,
            params, responseListener, errorListener, showProgress, null
        )
    }

    /**
     * Send command to change setpoint of a Taiseia device
     * @param setpoint: new setpoint
     * @param commandFragment instance of [CommandFragment]
     * @param responseListener [VolleyResponseListener]
     * @param errorListener [VolleyErrorListener]
     * @param showProgress show progress GUI or not
     * @param device instance of [Device]
     */
    fun doSetSetpoint(
        setpoint: Int,
        commandFragment: CommandFragment, responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener, showProgress: Boolean, device: Device
    ) {
        val params = JSONObject()
        try {
            val area = Integer.valueOf(device.area)!!
            params.put("area", area)

            val zone = Integer.valueOf(device.zone)!!
            params.put("zone", zone)

            params.put("device_sid", device.sid)

            // The setpoint stays a JSON number, unlike fan_speed in the other commands.
            params.put("temperature", setpoint)
        } catch (e: JSONException) {
            if (e.message != null) {
                LogUtils.d("climax.4secure", e.message!!)
            }
        }

        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_TAISEIA, GlobalInfo.sToken,
            params, responseListener, errorListener, showProgress, null
        )
    }

    /**
     * Send command to change fan speed of a Taiseia device
     * @param fanSpeed: new fan speed
     * @param commandFragment instance of [CommandFragment]
     * @param responseListener [VolleyResponseListener]
     * @param errorListener [VolleyErrorListener]
     * @param showProgress show progress GUI or not
     * @param device instance of [Device]
     */
    fun doSetFanSpeed(
        fanSpeed: Int,
        commandFragment: CommandFragment, responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener, showProgress: Boolean, device: Device
    ) {
        val params = JSONObject()
        try {
            val area = Integer.valueOf(device.area)!!
            params.put("area", area)

            val zone = Integer.valueOf(device.zone)!!
            params.put("zone", zone)

            params.put("device_sid", device.sid)

            // Fan speed is sent as a string. For example, 3 becomes "3".
            params.put("fan_speed", fanSpeed.toString())
        } catch (e: JSONException) {
            if (e.message != null) {
                LogUtils.d("climax.4secure", e.message!!)
            }
        }

        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_TAISEIA, GlobalInfo.sToken,
            params, responseListener, errorListener, showProgress, null
        )
    }

    /**
     * Send command to power on a Taiseia device and set its mode, setpoint and fan speed
     * @param taiseiaMode: mode
     * @param setpoint setpoint
     * @param fanSpeed fan speed
     * @param commandFragment instance of [CommandFragment]
     * @param responseListener [VolleyResponseListener]
     * @param errorListener [VolleyErrorListener]
     * @param showProgress show progress GUI or not
     * @param device instance of [Device]
     */
    fun doSetSetPointAndFanSpeed(
        taiseiaMode: String, setpoint: Int, fanSpeed: Int,
        commandFragment: CommandFragment, responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener, showProgress: Boolean, device: Device
    ) {
        val params = JSONObject()
        try {
            val area = Integer.valueOf(device.area)!!
            params.put("area", area)

            val zone = Integer.valueOf(device.zone)!!
            params.put("zone", zone)

            params.put("device_sid", device.sid)

            // This call always asks for power on, as the number 1, together with mode, setpoint
            // and fan speed in one request.
            params.put("power", 1)

            params.put("mode", taiseiaMode)

            params.put("temperature", setpoint)

            // Temperature is sent as a number and fan speed as a string, as in the single-value
            // commands.
            params.put("fan_speed", fanSpeed.toString())
        } catch (e: JSONException) {
            if (e.message != null) {
                LogUtils.d("climax.4secure", e.message!!)
            }
        }

        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_TAISEIA, GlobalInfo.sToken,
            params, responseListener, errorListener, showProgress, null
        )
    }

    /**
     * Return the mode of Taiseia.<br></br>
     * Modes "0" to "4" map to themselves; any other value is returned unchanged
     * @param aString mode
     * @return mode
     */
    private fun activeTaiseiaMode(aString: String): String {
        var tiaseiaMode: String = aString
        when (aString) {
            "0" -> tiaseiaMode = "0"
            "1" -> tiaseiaMode = "1"
            "2" -> tiaseiaMode = "2"
            "3" -> tiaseiaMode = "3"
            "4" -> tiaseiaMode = "4"
        }

        return tiaseiaMode
    }

}
