/*
 * Builds thermostat commands as JSON parameter objects and sends each one with
 * CommandFragment.sendRESTCommand, using HomePortalCommands.DEVICE_THERMOSTAT and
 * GlobalInfo.sToken. It also offers helpers that round and convert setpoint and weight values.
 * Each command copies area, zone and sid from the Device and sets a one-letter "mode" that picks
 * the kind of change: P for mode and setpoints, F for fan, S for schedule, R for remote. The
 * setpoint commands fill the setpoint they don't change from the Device's stored values, so heat
 * and cool always go out together. The helpers treat setpoint integers as degrees times 100, as
 * the 3200 offset and the division by 100 show.
 */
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
import java.math.BigDecimal
import org.json.JSONException
import org.json.JSONObject

/**
 * Stateless singleton, so every call depends only on its arguments and the Device fields it reads.
 */
object ThermostatController {
	/**
	 * Installs a click listener on the switch that holds all the arguments, and replaces any
	 * listener set on it before. The onClickListener argument is handed to the closure rather than
	 * set on the toggle.
	 */
	fun setToggleHandler(
		commandFragment: CommandFragment,
		onClickListener: View.OnClickListener,
		responseListener: VolleyResponseListener,
		errorListener: VolleyErrorListener,
		showProgress: Boolean,
		toggle: SwitchCompat,
		device: Device) {

		toggle.setOnClickListener(ThermostatControllerSetToggleHandlerClosure(device, commandFragment,
				responseListener, errorListener, showProgress, onClickListener))
	}

	//===================================================================================================
	internal fun doTurnOnThermostatControl(
		commandFragment: CommandFragment,
		responseListener: VolleyResponseListener,
		errorListener: VolleyErrorListener,
		showProgress: Boolean,
		device: Device,
		previousThermoMode: String,
		heatSetPoint: Int,
		coolSetPoint: Int) {
		// The same parameter-building pattern repeats in each command method below: identity
		// fields first, then the mode letter, then the fields for that change.
		val params = JSONObject()
		try {
			params.put("area", Integer.valueOf(device.area))
			params.put("zone", Integer.valueOf(device.zone))
			params.put("device_id", device.sid)
			params.put("mode", "P")
			// The restored mode is sent as given and does not pass through activeThermoMode,
			// unlike the setpoint commands.
			params.put("thermo_mode", previousThermoMode)
			if (heatSetPoint == -1) {// -1: no setpoint given, use the default
				// For example, heatSetPoint -1 sends 1000, while 2150 is sent unchanged as 2150.
				params.put("thermo_setpoint", 1000)
			} else {
				params.put("thermo_setpoint", heatSetPoint)
			}

			if (coolSetPoint == -1) // -1: no setpoint given, use the default
			{
				// The cool fallback is 3000, so a call with both values -1 sends heat 1000 and
				// cool 3000.
				params.put("thermo_c_setpoint", 3000)
			} else {
				params.put("thermo_c_setpoint", coolSetPoint)
			}

		} catch (e: JSONException) {
			// Only the message is logged, and nothing is logged when it is null. The request below
			// is still sent with whatever keys were added before the failure.
			if (e.message != null)
				LogUtils.d("climax.4secure", e.message!!)
		}

		// The response and error listeners get the result asynchronously, and showProgress is
		// passed through as given.
		commandFragment.sendRESTCommand(
				HomePortalCommands.DEVICE_THERMOSTAT,
				GlobalInfo.sToken,
				params,
				responseListener,
				errorListener,
				showProgress,
				null)
	}
	//===================================================================================================
	internal fun doTurnOffThermostatControl(
		commandFragment: CommandFragment,
		responseListener: VolleyResponseListener,
		errorListener: VolleyErrorListener,
		showProgress: Boolean,
		device: Device) {
		val params = JSONObject()
		try {
			params.put("area", Integer.valueOf(device.area))
			params.put("zone", Integer.valueOf(device.zone))
			params.put("device_id", device.sid)
			params.put("mode", "P")
			// Turning off sends thermo_mode "0" with no setpoint fields, so the stored setpoints
			// are not part of this request.
			params.put("thermo_mode", "0")
		} catch (e: JSONException) {
			if (e.message != null)
				LogUtils.d("climax.4secure", e.message!!)
		}

		commandFragment.sendRESTCommand(
				HomePortalCommands.DEVICE_THERMOSTAT,
				GlobalInfo.sToken,
				params,
				responseListener,
				errorListener,
				showProgress,
				null)
	}
	/**
	 * Mode "240" sends the Device's away setpoints, and every other mode sends its normal heat and
	 * cool setpoints. The mode is compared exactly as passed, so "9240" takes the normal branch.
	 */
	fun doChangeMode(thermoMode : String,
	                 commandFragment : CommandFragment,
	                 responseListener : VolleyResponseListener,
	                 errorListener : VolleyErrorListener,
	                 showProgress : Boolean,
	                 device : Device) {
		val params = JSONObject()
		try {
			params.put("area", Integer.valueOf(device.area))
			params.put("zone", Integer.valueOf(device.zone))
			params.put("device_id", device.sid)
			params.put("mode", "P")
			params.put("thermo_mode", thermoMode)
			if(thermoMode == "240")
			{
				params.put("thermo_setpoint", device.thermoSetpointHeatAway)
				params.put("thermo_c_setpoint", device.thermoSetpointCoolAway)
			}
			else {
				params.put("thermo_setpoint", device.thermoSetpointHeat)
				params.put("thermo_c_setpoint", device.thermoSetpointCool)
			}
		} catch (e: JSONException) {
			if (e.message != null)
				LogUtils.d("climax.4secure", e.message!!)
		}

		commandFragment.sendRESTCommand(
				HomePortalCommands.DEVICE_THERMOSTAT,
				GlobalInfo.sToken,
				params,
				responseListener,
				errorListener,
				showProgress,
				null)
	}

	//===================================================================================================
	fun doSetCoolSetpoint(coolSetpoint: Int,
	                      commandFragment: CommandFragment,
	                      responseListener: VolleyResponseListener,
	                      errorListener: VolleyErrorListener,
	                      showProgress: Boolean,
	                      device: Device) {
		val params = JSONObject()
		try {
			params.put("area", Integer.valueOf(device.area))
			params.put("zone", Integer.valueOf(device.zone))
			params.put("device_id", device.sid)
			params.put("mode", "P")
			// Stored 9xxx mode codes are mapped to their plain forms before sending. The heat
			// setpoint is resent from the Device, so only the cool value changes.
			params.put("thermo_mode", activeThermoMode(device.thermoMode))
			params.put("thermo_setpoint", device.thermoSetpointHeat)
			params.put("thermo_c_setpoint", coolSetpoint)


		} catch (e: JSONException) {
			if (e.message != null)
				LogUtils.d("climax.4secure", e.message!!)
		}

		commandFragment.sendRESTCommand(
				HomePortalCommands.DEVICE_THERMOSTAT,
				GlobalInfo.sToken,
				params,
				responseListener,
				errorListener,
				showProgress,
				null)
	}

	//===================================================================================================
	fun doSetHeatSetpoint(heatSetpoint: Int,
	                      commandFragment: CommandFragment,
	                      responseListener: VolleyResponseListener,
	                      errorListener: VolleyErrorListener,
	                      showProgress: Boolean,
	                      device: Device) {
		val params = JSONObject()
		try {
			params.put("area", Integer.valueOf(device.area))
			params.put("zone", Integer.valueOf(device.zone))
			params.put("device_id", device.sid)
			params.put("mode", "P")
			params.put("thermo_mode", activeThermoMode(device.thermoMode))
			// Mirror of doSetCoolSetpoint: the stored cool setpoint is resent so that only the
			// heat value changes.
			params.put("thermo_c_setpoint", device.thermoSetpointCool)
			params.put("thermo_setpoint", heatSetpoint)


		} catch (e: JSONException) {
			if (e.message != null)
				LogUtils.d("climax.4secure", e.message!!)
		}

		commandFragment.sendRESTCommand(
				HomePortalCommands.DEVICE_THERMOSTAT,
				GlobalInfo.sToken,
				params,
				responseListener,
				errorListener,
				showProgress,
				null)
	}

	//===================================================================================================
	fun doSetBothSetpoint(heatSetpoint: Int,
	                      coolSetpoint: Int,
	                      commandFragment: CommandFragment,
	                      responseListener: VolleyResponseListener,
	                      errorListener: VolleyErrorListener,
	                      showProgress: Boolean,
	                      device: Device) {
		val params = JSONObject()
		try {
			params.put("area", Integer.valueOf(device.area))
			params.put("zone", Integer.valueOf(device.zone))
			params.put("device_id", device.sid)
			params.put("mode", "P")
			// Besides both setpoints, this command also resends the Device's fan mode, schedule
			// mode and temperature format, which the single-setpoint commands leave out.
			params.put("thermo_mode", activeThermoMode(device.thermoMode))
			params.put("thermo_c_setpoint", coolSetpoint)
			params.put("thermo_setpoint", heatSetpoint)
			params.put("thermo_fan_mode", Integer.valueOf(device.thermoFanMode))
			params.put("thermo_schd_mode", Integer.valueOf(device.thermoScheduleSetting))
			params.put("status_temp_format",device.tempFormat)

		} catch (e: JSONException) {
			if (e.message != null)
				LogUtils.d("climax.4secure", e.message!!)
		}


		commandFragment.sendRESTCommand(
				HomePortalCommands.DEVICE_THERMOSTAT,
				GlobalInfo.sToken,
				params,
				responseListener,
				errorListener,
				showProgress,
				null)
	}

	//===================================================================================================
	fun doSetFanMode(fanMode: Int,
	                 commandFragment: CommandFragment,
	                 responseListener: VolleyResponseListener,
	                 errorListener: VolleyErrorListener,
	                 showProgress: Boolean,
	                 device: Device) {
		val params = JSONObject()
		try {
			params.put("area", Integer.valueOf(device.area))
			params.put("zone", Integer.valueOf(device.zone))
			params.put("device_id", device.sid)
			// Mode "F" carries only the fan mode, sent as a string, with no thermo_mode or
			// setpoints.
			params.put("mode", "F")
			params.put("thermo_fan_mode", fanMode.toString())

		} catch (e: JSONException) {
			if (e.message != null)
				LogUtils.d("climax.4secure", e.message!!)
		}

		commandFragment.sendRESTCommand(
				HomePortalCommands.DEVICE_THERMOSTAT,
				GlobalInfo.sToken,
				params,
				responseListener,
				errorListener,
				showProgress,
				null)
	}

	//===================================================================================================
	fun doSetScheduleMode(scheduleMode: Int,
	                      commandFragment: CommandFragment,
	                      responseListener: VolleyResponseListener,
	                      errorListener: VolleyErrorListener,
	                      showProgress: Boolean,
	                      device: Device) {
		val params = JSONObject()
		try {
			params.put("area", Integer.valueOf(device.area))
			params.put("zone", Integer.valueOf(device.zone))
			params.put("device_id", device.sid)
			// Mode "S" carries only the schedule mode, as a string.
			params.put("mode", "S")
			params.put("thermo_schd_mode", scheduleMode.toString())

		} catch (e: JSONException) {
			if (e.message != null)
				LogUtils.d("climax.4secure", e.message!!)
		}

		commandFragment.sendRESTCommand(
				HomePortalCommands.DEVICE_THERMOSTAT,
				GlobalInfo.sToken,
				params,
				responseListener,
				errorListener,
				showProgress,
				null)
	}

	//===================================================================================================
	fun doSetRemoteMode(remote: Int,
	                    commandFragment: CommandFragment,
	                    responseListener: VolleyResponseListener,
	                    errorListener: VolleyErrorListener,
	                    showProgress: Boolean,
	                    device: Device) {
		val params = JSONObject()
		try {
			params.put("area", Integer.valueOf(device.area))
			params.put("zone", Integer.valueOf(device.zone))
			params.put("device_id", device.sid)
			// Mode "R" carries only the remote value, as a string.
			params.put("mode", "R")
			params.put("thermo_remote", remote.toString())

		} catch (e: JSONException) {
			if (e.message != null)
				LogUtils.d("climax.4secure", e.message!!)
		}

		commandFragment.sendRESTCommand(
				HomePortalCommands.DEVICE_THERMOSTAT,
				GlobalInfo.sToken,
				params,
				responseListener,
				errorListener,
				showProgress,
				null)
	}
	//===================================================================================================
	fun roundSetPoint(thumbValue : Float) : Int
	{
		// Rounds to the nearest multiple of 100, with halves going up. For example, 2149.7
		// truncates to 2149, the remainder is 49, and the result is 2100, while 2150 gives 2200. A
		// negative input has a negative remainder, so it is only truncated toward zero: -2160
		// gives -2100.
		val remains = (thumbValue.toInt() % 100)
		var roundsetvalue = thumbValue.toInt() - remains

		if (remains >= 50) {
			roundsetvalue += 100
		}

		return roundsetvalue
	}

	fun roundSetPoint2(thumbValue : Float) : Int
	{
		// Same scheme on a step of 50: 2124 leaves 24 and gives 2100, while 2125 leaves 25 and
		// gives 2150.
		val remains = (thumbValue.toInt() % 50)
		var roundsetvalue = thumbValue.toInt() - remains

		if (remains >= 25) {
			roundsetvalue += 50
		}

		return roundsetvalue
	}

	//===================================================================================================
	fun convertFtoC(roundsetvalue : Int) : Int {
		// Fahrenheit hundredths become Celsius hundredths through integer division, which
		// truncates. The result is then cut down to a multiple of 10: 7000 (70.00 °F) gives
		// 19000/9 = 2111, then 2110.
		var setpointC = ((roundsetvalue - 3200) * 5) / 9
		val remains = (setpointC % 10)

		setpointC -= remains
		return setpointC
	}

	//===================================================================================================
	fun converCtoF(degree : String) : Int
	{
		// The input is Celsius hundredths as text, and the result is rounded to whole °F: "2150"
		// is 21.5 °C, 70.7 °F, so it returns 71. Text that is not a number makes toFloat throw.
		val f = (degree.toFloat()/100) * 9 / 5 + 32
		return Math.round(f)
	}

	//===================================================================================================
	fun converCtoFregular(degree : String) : Double
	{
		// The input is whole degrees as text. BigDecimal is built from the Float's printed form,
		// so rounding to one decimal works on those digits: "21.5" gives 70.7.
		val f = (degree.toFloat() * 9 / 5 + 32)
		val bd = BigDecimal(f.toString()).setScale(1, BigDecimal.ROUND_HALF_UP)
		return bd.toDouble()
	}

	//===================================================================================================
	fun convertKGtoLB(kg : String) : Int
	{
		// The Float is widened to Double by the multiplication, and the result always rounds up:
		// "1" kg is 2.2046 lb, so it returns 3.
		val change = 2.2046226218
		val lb = (kg.toFloat() * change)
		return Math.ceil(lb).toInt()
	}
	
	// Rounds down for remainders 0..25, up to the next full degree for 75..100, otherwise to the half degree
	fun mapRadiatorValuetoCelsius(roundsetvalue : Int) : Int
	{
		// Same integer conversion as convertFtoC, before the half-degree snapping below.
		var setpointC = ((roundsetvalue - 3200) * 5) / 9

		val remains = setpointC % 100

		setpointC -= remains

		// Examples: 7000 gives 2111, remainder 11, so 2100. 7100 gives 2166, remainder 66, so
		// 2150. 7150 gives 2194, remainder 94, so 2200. A remainder from % 100 is never 100. A
		// negative remainder, which comes from inputs below 3200, falls outside both ranges and
		// gets 50 added.
		if (remains !in 0..25) {
			if (remains in 75..100)
				setpointC += 100
			else
				setpointC += 50
		}

		return setpointC
	}

	/**
	 * Maps only the four listed 9-prefixed codes to the same code without the 9, such as "9003" to
	 * "3". Any other string, including one already plain, is returned unchanged.
	 */
	private fun activeThermoMode(modeString : String) : String
	{
		var mode = modeString
		when(mode)
		{
			"9240" -> mode = "240"
			"9001" -> mode = "1"
			"9003" -> mode = "3"
			"9004" -> mode = "4"
		}
		return mode
	}
}
