/*
 * Binds device rows for a RecyclerView. The host adapter calls onCreateViewHolder to inflate
 * device_list_row, onBindViewHolder to fill it from a Device, and getItemViewType to learn the
 * row's lower-control kind. Each bind first resets the optional views and listeners. It then fills
 * the name, icon, fault badges, favourite star and sensor readings. After that it adds either a
 * status text (all-devices mode, set through setIsAllDevicesRow) or the toggle, camera button and
 * lower control. User actions change the Device model locally and send REST commands with the
 * shared token through the PollingCommandFragment, whose listeners here refresh devices or show a
 * timeout dialog on failure.
 */
package com.garlenex.fourSecure.haTab.device

import android.graphics.Color
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.deviceDetail.DeviceDetailActivity
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.FavoritesCenter
import org.json.JSONException
import org.json.JSONObject

/**
 * Creates and binds the rows of a device list ([DeviceListRowViewHolder], layout device_list_row):
 * name, icon, fault state, favourite star, on/off toggle, camera button and the lower "dynamic control"
 * (dimmer/shutter slider, window covering and WSS buttons, thermostat, AQS, lux, Taiseia, WCS and DBT).
 * Used by [DeviceListAdapter] and the favourites' mixed list.
 */
class DeviceListAdapterDelegate(
        internal val mCommandFragment: PollingCommandFragment,
        internal val mAdapter: RecyclerView.Adapter<*>) {

    /**
     * Applies to every row this delegate binds, not per device. When true, rows get a read-only
     * open/closed text instead of the toggle, camera button and lower control.
     */
    private var mIsAllDevicesRow = false

    /**
     * Takes effect on the next bind only; rows already on screen keep their controls until the
     * adapter rebinds them.
     */
    fun setIsAllDevicesRow(isAllDevicesRow: Boolean) {
        mIsAllDevicesRow = isAllDevicesRow
    }

    /**
     * Always inflates the same layout, whatever the view type; the control to show is picked later
     * by showDynamicControlType. attachToRoot is false because RecyclerView attaches the row
     * itself.
     */
    fun onCreateViewHolder(parent: ViewGroup): DeviceListRowViewHolder {
        val v = LayoutInflater.from(mCommandFragment.context).inflate(R.layout.device_list_row, parent, false)
        return DeviceListRowViewHolder(v)
    }

    /**
     * Returns the lower-control kind as the view type, so RecyclerView recycles a holder only into
     * rows of the same kind. Devices without a lower control all share -1. The all-devices flag is
     * not part of the type.
     */
    fun getItemViewType(device: Device): Int {
        return getDynamicControlType(device)
    }

    /**
     * The reset must run first: holders are recycled, so views made visible or listeners set for
     * an earlier device would otherwise stay. setDetail runs last and only acts when the adapter
     * has left the root clickable.
     */
    fun onBindViewHolder(holder: DeviceListRowViewHolder, device: Device) {
        resetViewHolder(holder)
        setDeviceName(holder, device)
        setDeviceIcon(holder, device)
        setDeviceFaultStatus(holder, device)
        setFavoriteIcon(holder, device)
        setRSTS(holder, device)

        // In all-devices mode no toggle, camera or lower-control listener is attached, so such a
        // row cannot send control commands.
        if (mIsAllDevicesRow) {
            setDeviceStatusDescription(holder, device)
        } else {
            setDeviceToggle(holder, device)
            setImageButton(holder, device)
            setDeviceDynamicControl(holder, device)
        }

        setDetail(holder, device)
    }

    /**
     * Returns a recycled holder to a hidden, listener-free state. Nulling the seek bar listener
     * matters because setDeviceDynamicControl sets progress before attaching its own listener; if
     * the old listener stayed, that programmatic change would fire it for the previous device.
     * Fault badges and the favourite star are not reset because their binders set them on every
     * call.
     */
    private fun resetViewHolder(holder: DeviceListRowViewHolder) {
        holder.mIcon.alpha = 1.0f
        holder.mDimmerIconBase.visibility = View.GONE
        holder.mIconHueColor.visibility = View.GONE
        holder.mDescriptionTextView.visibility = View.GONE
        holder.mRSTSView.visibility = View.GONE
        holder.mToggle.visibility = View.GONE
        holder.mToggle.setOnClickListener(null)
        holder.mSwitchStatusTextView.visibility = View.GONE
        holder.mImagebutton.visibility = View.GONE
        holder.mImagebutton.setOnClickListener(null)
        holder.mDetailMarkerforDBT.visibility = View.GONE
        holder.mDynamicControl.visibility = View.GONE
        holder.mInrowSeparator.visibility = View.GONE
        holder.mDynamicControldbt_btn.visibility = View.GONE
        (holder.mSeekbar as SeekBar).setOnSeekBarChangeListener(null)
    }

    private fun setDeviceName(holder: DeviceListRowViewHolder, device: Device) {
        holder.mNameTextView.text = UIHelper.getDeviceNameOrZone(device)
        holder.mAreaTypeTextView.text = UIHelper.getAreaTypeString(device)
    }

    /**
     * Sets the type's icon first, then lets the branches below overlay or replace it from the
     * device state. Types not listed keep the plain icon.
     */
    private fun setDeviceIcon(holder: DeviceListRowViewHolder, device: Device) {
        val iconResID = UIHelper.mapTypeToDeviceIconResourceID(device)
        holder.mIcon.setImageResource(iconResID)

        when (device.type) {
            Device.TYPE_DIMMER, Device.TYPE_DIMMER_METER -> {
                // The icon fades in over its base when the dimmer is on
                holder.mDimmerIconBase.visibility = View.VISIBLE
                holder.mDimmerIconBase.setImageResource(iconResID)
                // The base copy stays at 30% opacity under the real icon.
                holder.mDimmerIconBase.alpha = 0.3f
                // The icon is opaque only when the device is on and its level is above zero.
                // Otherwise it is fully transparent, so an off dimmer, or one at level 0, shows
                // just the faint base.
                holder.mIcon.alpha = if (device.isSwitchedOn && device.statusDimLevel.toInt() > 0) 1.0f else 0.0f
            }
            // Shutters pick one of four pictures from their level instead of fading.
            Device.TYPE_SHUTTER -> updateShutterIconDimLevel(holder, device.statusDimLevel.toInt())
            // Locks replace the type icon with a locked or unlocked picture that follows
            // isSwitchedOn.
            Device.TYPE_LOCK -> holder.mIcon.setImageResource(
                    if (device.isSwitchedOn) R.drawable.device_door_lock_lock else R.drawable.device_door_lock_unlock)
            Device.TYPE_HUE -> {
                // The colour overlay shows only while the light is on; reset hid it for every
                // other row.
                holder.mIconHueColor.visibility = if (device.isSwitchedOn) View.VISIBLE else View.GONE
                val hsv = FloatArray(3)
                // Hue and saturation are divided by 254, then hue is scaled to degrees and
                // brightness is fixed at 1. For example, hue 127 gives 180° and saturation 254
                // gives 1.0.
                hsv[0] = device.statusHue.toFloat() / 254 * 360f
                hsv[1] = device.statusSaturation.toFloat() / 254
                hsv[2] = 1.0f
                holder.mIconHueShapeColor.setColorFilter(Color.HSVToColor(hsv))
            }
        }
    }

    /**
     * Buckets the level into four pictures: 0 or less, 1–30, 31–60 and above 60. For example, 45
     * picks device_shutter_2 and 100 picks device_shutter_3.
     */
    fun updateShutterIconDimLevel(holder: DeviceListRowViewHolder, dimLevel: Int) {
        val resID = when {
            dimLevel <= 0 -> R.drawable.device_shutter_0
            dimLevel <= 30 -> R.drawable.device_shutter_1
            dimLevel <= 60 -> R.drawable.device_shutter_2
            else -> R.drawable.device_shutter_3
        }
        holder.mIcon.setImageResource(resID)
    }

    /**
     * Low battery, the three fault codes and either kind of bypass are checked independently, so a
     * device can show all three badges at once. The wrapper is visible only when at least one
     * applies, so a healthy device takes no space.
     */
    private fun setDeviceFaultStatus(holder: DeviceListRowViewHolder, device: Device) {
        val faults = device.statusFault
        val isLowBattery = faults.contains(Device.STATUS_FAULT_LOW_BATTERY)
        val isFault = faults.contains(Device.STATUS_FAULT_SUPERVISION_ERROR)
                || faults.contains(Device.STATUS_FAULT_CONTROL_ERROR)
                || faults.contains(Device.STATUS_FAULT_TAMPER_OPEN)
        val isBypass = device.isBypassed || device.isTempBypassed

        holder.mIconLowBattery.visibility = if (isLowBattery) View.VISIBLE else View.GONE
        holder.mIconFault.visibility = if (isFault) View.VISIBLE else View.GONE
        holder.mIconByPass.visibility = if (isBypass) View.VISIBLE else View.GONE
        holder.mStatusFaultWrapper.visibility = if (isLowBattery || isFault || isBypass) View.VISIBLE else View.GONE
    }

    private fun setFavoriteIcon(holder: DeviceListRowViewHolder, device: Device) {
        // Checked state is read from FavoritesCenter on each bind, so a recycled holder never
        // keeps another device's star; the click closure is given this device and holder.
        holder.mFavoriteIcon.isChecked = FavoritesCenter.getInstace(mCommandFragment.context).isInFavoriteList(device)
        holder.mFavoriteIcon.setOnClickListener(DeviceListAdapterDelegateSetFavoriteIconClosure(this, device, holder))
    }

    // Humidity (RS) and temperature (TS) of the sensors that report them
    private fun setRSTS(holder: DeviceListRowViewHolder, device: Device) {
        // Humidity types (room sensor and RH) are a subset of the temperature types, so hasRS
        // implies hasTS and the early return also skips humidity.
        val hasTS = device.type == Device.TYPE_TEMPERATURE || device.type == Device.TYPE_ROOM_SENSOR || device.type == Device.TYPE_RH
        val hasRS = device.type == Device.TYPE_ROOM_SENSOR || device.type == Device.TYPE_RH
        if (!hasTS) {
            return
        }
        holder.mRSTSView.visibility = View.VISIBLE
        holder.mTSextview.text = UIHelper.getDegreeWithCurrentMeasurementUnit(device, device.temperature ?: "", mCommandFragment.resources)
        // The humidity part and separator are set in both branches because reset does not touch
        // them. Otherwise a holder recycled from a room sensor would show humidity on a plain
        // temperature sensor.
        if (hasRS) {
            holder.mRSPart.visibility = View.VISIBLE
            holder.mRSTSSeparator.visibility = View.VISIBLE
            holder.mRSTextview.text = "${device.statusHumidity}%"
        } else {
            holder.mRSPart.visibility = View.GONE
            holder.mRSTSSeparator.visibility = View.GONE
        }
    }

    // All-devices rows show the state as text instead of controls
    private fun setDeviceStatusDescription(holder: DeviceListRowViewHolder, device: Device) {
        // Only the two door-contact states give text. Any other statusOpen leaves the description
        // hidden, as reset left it.
        val description = when (device.statusOpen) {
            Device.STATUS_DC_OPEN -> UIHelper.getResString(R.string.v2_de_status_dc_open)
            Device.STATUS_DC_CLOSED -> UIHelper.getResString(R.string.v2_de_status_dc_close)
            else -> ""
        }
        if (description.isNotEmpty()) {
            holder.mDescriptionTextView.visibility = View.VISIBLE
            holder.mDescriptionTextView.text = description
        }
    }

    private fun setDetail(holder: DeviceListRowViewHolder, device: Device) {
        // The adapter sets whether the rows have a detail page (clickable root)
        if (!holder.mRootView.isClickable) {
            return
        }
        // The listener captures this device's sid and type; binding a recycled holder replaces it
        // with the new device's.
        holder.mRootView.setOnClickListener {
            mCommandFragment.startNewActivity(false,
                    DeviceDetailActivity.newIntent(mCommandFragment.context!!, device.sid, device.type))
        }
    }

    //=== Toggle ===
    private fun setDeviceToggle(holder: DeviceListRowViewHolder, device: Device) {
        // Each branch makes the toggle visible only for the types it handles. When a click handler
        // runs, the CompoundButton has already flipped its checked state, so isChecked reads as
        // the target state. The handlers write that state into the Device, so the row reflects the
        // choice before the server answers.
        val toggle = holder.mToggle
        when (device.type) {
            Device.TYPE_THERMOSTAT -> {
                toggle.visibility = View.VISIBLE
                toggle.isChecked = device.isSwitchedOn
                // The click listener given here only copies the toggle state into the model. The
                // listener classes defined below refresh devices when the command is rejected or
                // fails, and show the timeout dialog on a timeout.
                ThermostatController.setToggleHandler(mCommandFragment, View.OnClickListener { view ->
                    if (toggle.isChecked) device.setSwitchedOn() else device.setSwitchedOff()
                }, TYPE_THERMOSTATResponseListener(mCommandFragment, this),
                        TYPE_THERMOSTATErrorListener(mCommandFragment, this),
                        false, toggle, device)
            }
            Device.TYPE_TAISEIA -> {
                toggle.visibility = View.VISIBLE
                // Taiseia power is stored as the string "1" for on; any other value reads as off.
                // Clicks write back "1" or "0".
                toggle.isChecked = device.taiseiaPower == "1"
                TaiseiaController.setToggleHandler(mCommandFragment, View.OnClickListener { view ->
                    device.taiseiaPower = if (toggle.isChecked) "1" else "0"
                }, TYPE_TAISEIAResponseListener(mCommandFragment, this),
                        TYPE_TAISEIAErrorListener(mCommandFragment, this),
                        false, toggle, device)
            }
            Device.TYPE_RADIATOR -> {
                toggle.visibility = View.VISIBLE
                toggle.isChecked = device.isSwitchedOn
                // Radiators go through the thermostat command in doRadiatorOnOff, not the generic
                // device-control request.
                toggle.setOnClickListener {
                    device.doNotUpdate(1)
                    doRadiatorOnOff(device, toggle.isChecked)
                }
            }
            Device.TYPE_LOCK -> {
                toggle.visibility = View.VISIBLE
                toggle.isChecked = device.isSwitchedOn
                // Lock rows also show an action label that follows isSwitchedOn. It is set again
                // after each click, once the model has changed.
                setSwitchStatusText(holder, device)
                toggle.setOnClickListener {
                    device.doNotUpdate(1)
                    if (toggle.isChecked) {
                        device.setSwitchedOn()
                        doDeviceControlRequest(device, Device.REQUEST_VALUE_STATUS_ON, null,
                                DeviceListAdapterDelegateSetDeviceToggleClosure5x1, DeviceListAdapterDelegateSetDeviceToggleClosure5x2)
                    } else {
                        device.setSwitchedOff()
                        doDeviceControlRequest(device, Device.REQUEST_VALUE_STATUS_OFF, null,
                                DeviceListAdapterDelegateSetDeviceToggleClosure5x3, DeviceListAdapterDelegateSetDeviceToggleClosure5x4)
                    }
                    setSwitchStatusText(holder, device)
                }
            }
            else -> {
                // Non-switchable types leave the toggle hidden, as reset left it, and get no click
                // listener.
                if (!isSwitchable(device)) {
                    return
                }
                toggle.visibility = View.VISIBLE
                toggle.isChecked = device.isSwitchedOn
                toggle.setOnClickListener {
                    device.doNotUpdate(1)
                    if (toggle.isChecked) {
                        device.setSwitchedOn()
                        doDeviceControlRequest(device, Device.REQUEST_VALUE_STATUS_ON, null,
                                DeviceListAdapterDelegateSetDeviceToggleClosure4x1, DeviceListAdapterDelegateSetDeviceToggleClosure4x2)
                    } else {
                        device.setSwitchedOff()
                        doDeviceControlRequest(device, Device.REQUEST_VALUE_STATUS_OFF, null,
                                DeviceListAdapterDelegateSetDeviceToggleClosure4x3, DeviceListAdapterDelegateSetDeviceToggleClosure4x4)
                    }
                    // Dimmer icon opacity is updated at once with the same rule as setDeviceIcon,
                    // because a click does not rebind the row.
                    if (device.type == Device.TYPE_DIMMER || device.type == Device.TYPE_DIMMER_METER) {
                        holder.mIcon.alpha = if (toggle.isChecked && device.statusDimLevel.toInt() > 0) 1.0f else 0.0f
                    }
                }
            }
        }
    }

    /**
     * Lists the types that use the plain on/off request. Thermostat, Taiseia, radiator and lock
     * have their own branches in setDeviceToggle and are not listed.
     */
    private fun isSwitchable(device: Device): Boolean {
        return when (device.type) {
            Device.TYPE_POWER_SWITCH_METER, Device.TYPE_POWER_SWITCH_SENSOR, Device.TYPE_DIMMER,
            Device.TYPE_DIMMER_METER, Device.TYPE_HUE, Device.TYPE_HEATER, Device.TYPE_NIGHT_SWITCH,
            Device.TYPE_DIO52_DO -> true
            else -> false
        }
    }

    /**
     * Made visible here because only lock rows use it; reset hides it for every other row.
     */
    private fun setSwitchStatusText(holder: DeviceListRowViewHolder, device: Device) {
        holder.mSwitchStatusTextView.visibility = View.VISIBLE
        holder.mSwitchStatusTextView.setText(
                if (device.isSwitchedOn) R.string.v2_ha_action_to_lock else R.string.v2_ha_action_to_unlock)
    }

    //=== Camera button: snapshot or record ===
    private fun setImageButton(holder: DeviceListRowViewHolder, device: Device) {
        // Camcorders send a video request and the three camera types send an image request. For
        // any other type the else returns from the whole function, so the button stays hidden.
        val requestValue = when (device.type) {
            Device.TYPE_IRCAMCORDER -> Device.REQUEST_VALUE_VIDEO
            Device.TYPE_IPCAM, Device.TYPE_OV, Device.TYPE_IRCAM -> Device.REQUEST_VALUE_IMAGE
            else -> return
        }
        holder.mImagebutton.visibility = View.VISIBLE
        holder.mImagebutton.setOnClickListener {
            doDeviceControlRequest(device, requestValue, null,
                    DeviceListAdapterDelegateSetImageButtonClosure1x1, DeviceListAdapterDelegateSetImageButtonClosure1x2)
        }
    }

    //=== Lower row ===
    private fun getDynamicControlType(device: Device): Int {
        // -1 means no lower row. It is also what getItemViewType reports for such devices. Power
        // switch meters get both a toggle and this wattage text.
        return when (device.type) {
            Device.TYPE_DIMMER, Device.TYPE_DIMMER_METER, Device.TYPE_SHUTTER -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_SEEKBAR
            Device.TYPE_WINDOW_COVERING -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_WINDOW_COVERING_BUTTONS
            Device.TYPE_WSS -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_WSS_BUTTONS
            Device.TYPE_THERMOSTAT, Device.TYPE_RADIATOR -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_THERMOSTAT
            Device.TYPE_LOCK -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_IMAGE
            Device.TYPE_AQS, Device.TYPE_CO2 -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_AQS
            Device.TYPE_LIGHT_METER -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_LUX
            Device.TYPE_TAISEIA -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_TAISEIA
            Device.TYPE_SWITCH -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_SWITCH
            Device.TYPE_DBT -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_DBT
            Device.TYPE_POWER_SWITCH_METER, Device.TYPE_POWER_METER -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_TEXT_VIEW
            else -> -1
        }
    }

    /**
     * Shows the lower row and lets the holder pick which control to display before the matching
     * branch fills it. The branches look their views up by ID under the row root.
     */
    private fun setDeviceDynamicControl(holder: DeviceListRowViewHolder, device: Device) {
        val controlType = getDynamicControlType(device)
        if (controlType == -1) {
            return
        }
        holder.mDynamicControl.visibility = View.VISIBLE
        holder.mInrowSeparator.visibility = View.VISIBLE
        holder.showDynamicControlType(controlType)
        val root = holder.mRootView

        when (controlType) {
            // The power reading is shown as stored, followed by " W".
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_TEXT_VIEW -> {
                (holder.mDynamicControlStatusTextView as TextView).text = "${device.statusPower} W"
            }
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_SEEKBAR -> {
                val seekBar = holder.mSeekbar as SeekBar
                val percentTextView = root.findViewById<TextView>(R.id.seekBar_value)
                // Shutters always show their stored level; dimmers show 0 while switched off.
                val dimLevel = if (device.type == Device.TYPE_SHUTTER || device.isSwitchedOn) device.statusDimLevel.toInt() else 0
                // The bar has 11 positions in steps of 10%, and progress is the level divided by
                // 10, rounded down. For example, level 57 gives progress 5 while the label still
                // reads 57%.
                seekBar.max = 10
                seekBar.progress = dimLevel / 10
                percentTextView.text = "$dimLevel%"
                // Attached only after progress is set, so that programmatic change cannot reach
                // this listener.
                seekBar.setOnSeekBarChangeListener(DeviceListAdapterDelegateSetDeviceDynamicControlClosure(this, percentTextView, device, holder))
            }
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_WINDOW_COVERING_BUTTONS -> {
                // Up and stop use the 4x1/4x2 listener pair and down uses 4x3/4x4, the same pairs
                // the generic toggle uses for on and off.
                root.findViewById<View>(R.id.up_image_view).setOnClickListener {
                    doDeviceControlRequest(device, Device.REQUEST_VALUE_SHUTTER_UP, null,
                            DeviceListAdapterDelegateSetDeviceToggleClosure4x1, DeviceListAdapterDelegateSetDeviceToggleClosure4x2)
                }
                root.findViewById<View>(R.id.stop_image_view).setOnClickListener {
                    doDeviceControlRequest(device, Device.REQUEST_VALUE_SHUTTER_STOP, null,
                            DeviceListAdapterDelegateSetDeviceToggleClosure4x1, DeviceListAdapterDelegateSetDeviceToggleClosure4x2)
                }
                root.findViewById<View>(R.id.down_image_view).setOnClickListener {
                    doDeviceControlRequest(device, Device.REQUEST_VALUE_SHUTTER_DOWN, null,
                            DeviceListAdapterDelegateSetDeviceToggleClosure4x3, DeviceListAdapterDelegateSetDeviceToggleClosure4x4)
                }
            }
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_WSS_BUTTONS -> {
                // Buttons map by position to sresp_button values 1 to 4, so btn1 sends 1 and btn4
                // sends 4.
                listOf(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4).forEachIndexed { index, id ->
                    root.findViewById<View>(id).setOnClickListener { doWSSControl(device, index + 1) }
                }
            }
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_THERMOSTAT -> {
                val resources = mCommandFragment.resources
                // Shows the current temperature. While the device is on, it appends the heat
                // setpoint divided by 100; for example, thermoSetpointHeat 2150 gives "21.5".
                var text = UIHelper.getDegreeWithCurrentMeasurementUnit(device, device.temperature ?: "", resources)
                if (device.isSwitchedOn) {
                    val setpoint = (device.thermoSetpointHeat.toFloat() / 100).toString()
                    text += " / " + UIHelper.getDegreeWithCurrentMeasurementUnit(device, setpoint, resources)
                }
                (holder.mDynamicControlThermostat as TextView).text = text
            }
            // The lock picture here follows the same isSwitchedOn rule as the row icon.
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_IMAGE -> {
                (holder.mDynamicControlStatusImageView as ImageView).setImageResource(
                        if (device.isSwitchedOn) R.drawable.device_door_lock_lock else R.drawable.device_door_lock_unlock)
            }
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_AQS -> {
                val aqsImage = root.findViewById<ImageView>(R.id.aqs_img)
                val co2Image = root.findViewById<ImageView>(R.id.co2_level_img)
                // CO2 level "2" picks orange and "3" picks red. Any other value falls to green.
                when (device.getCO2Level()) {
                    "2" -> co2Image.setImageResource(R.drawable.indicator_co_2_orange_l)
                    "3" -> co2Image.setImageResource(R.drawable.indicator_co_2_red_l)
                    else -> co2Image.setImageResource(R.drawable.indicator_co_2_green_l)
                }
                // AQS and CO2 devices share this row, but only AQS shows the aqs_img level
                // picture. It is hidden otherwise because a recycled holder may have shown it.
                // Levels "2" to "6" pick their own pictures and anything else shows level 1.
                if (device.type == Device.TYPE_AQS) {
                    aqsImage.visibility = View.VISIBLE
                    aqsImage.setImageResource(when (device.aqsLevel) {
                        "2" -> R.drawable.indicator_pm_25_2_l
                        "3" -> R.drawable.indicator_pm_25_3_l
                        "4" -> R.drawable.indicator_pm_25_4_l
                        "5" -> R.drawable.indicator_pm_25_5_l
                        "6" -> R.drawable.indicator_pm_25_6_l
                        else -> R.drawable.indicator_pm_25_1_l
                    })
                } else {
                    aqsImage.visibility = View.GONE
                }
            }
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_LUX -> {
                (holder.mDynamicControlLux as TextView).text = "${device.lightness ?: ""} lux"
            }
            // Taiseia rows show the room temperature through the same unit formatter as the
            // thermostat row.
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_TAISEIA -> {
                (holder.mDynamicControlTaiseia as TextView).text = UIHelper.getDegreeWithCurrentMeasurementUnit(
                        device, device.taiseiaRoomTemp ?: "", mCommandFragment.resources)
            }
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_SWITCH -> {
                // Unlike the toggle branches, this sends a toggle request without changing any
                // model field locally.
                holder.mDynamicControlWCS.setOnClickListener {
                    doDeviceControlRequest(device, Device.REQUEST_WCS_CONTROL_TOGGLE, null,
                            DeviceListAdapterDelegateSetDeviceToggleClosure4x1, DeviceListAdapterDelegateSetDeviceToggleClosure4x2)
                }
            }
            // Shows the type label with the current mode, plus the detail marker and a button. The
            // button opens the confirmation dialog in doDBTmodecontrol.
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_DBT -> {
                (holder.mDynamicControldbt as TextView).text = UIHelper.getResString(R.string.v2_de_type_dbt) + " " + device.isDBTmode()
                holder.mDetailMarkerforDBT.visibility = View.VISIBLE
                holder.mDynamicControldbt_btn.visibility = View.VISIBLE
                holder.mDynamicControldbt_btn.setOnClickListener { doDBTmodecontrol(device) }
            }
        }
    }

    //=== Requests ===
    fun doDeviceControlRequest(device: Device, requestValue: String, moreParams: HashMap<String, String>?,
                               responseListener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener?) {
        // Builds the common control body, then merges moreParams last, so an extra key with a base
        // field's name replaces that field. A JSONException is only logged, and the command is
        // still sent with whatever was put before it.
        val params = JSONObject()
        try {
            params.put("area", device.area.toInt())
            params.put("zone", device.zone.toInt())
            params.put("device_sid", device.sid)
            params.put("device_type", device.type)
            params.put("request_value", requestValue)
            // insert the additional params, if any
            moreParams?.let {
                for (key in it.keys) {
                    params.put(key, it[key])
                }
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // The caller's listeners are wrapped. Closure2 forwards a success to responseListener and
        // adds camera toasts. Closure3 forwards errors to errorListener, refreshes devices and
        // shows a timeout dialog.
        mCommandFragment.sendRESTCommand(HomePortalCommands.PANEL_DEVICE_CONTROL, GlobalInfo.sToken, params,
                DeviceListAdapterDelegateDoDeviceControlRequestClosure2(this, responseListener, device, mCommandFragment, false),
                DeviceListAdapterDelegateDoDeviceControlRequestClosure3(this, errorListener, mCommandFragment, false,
                        HomePortalCommands.PANEL_DEVICE_CONTROL),
                false, null)
    }

    /**
     * Sends the thermostat command in mode P. On sends heat with the stored heat setpoint; off
     * sends mode off with no setpoint.
     */
    private fun doRadiatorOnOff(device: Device, switchOn: Boolean) {
        val params = JSONObject()
        try {
            params.put("area", device.area.toInt())
            params.put("zone", device.zone.toInt())
            params.put("device_id", device.sid)
            params.put("mode", "P")
            if (switchOn) {
                params.put("thermo_mode", Device.STATUS_THERMO_MODE_HEAT)
                params.put("thermo_setpoint", device.thermoSetpointHeat)
            } else {
                params.put("thermo_mode", Device.STATUS_THERMO_MODE_OFF)
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        // The model is switched before sending. If the request fails, the error listener refreshes
        // devices so the list reloads from server data.
        if (switchOn) device.setSwitchedOn() else device.setSwitchedOff()

        mCommandFragment.sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, params,
                object : VolleyResponseListener(mCommandFragment, false) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    }
                },
                object : VolleyErrorListener(mCommandFragment, false, HomePortalCommands.DEVICE_THERMOSTAT) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        refreshDevices()
                        showTimeoutDialog(volleyError, referencedFragment,
                                DeviceListAdapterDelegateDoRadiatorOnOffOnErrorExecuteClosure3x1,
                                DeviceListAdapterDelegateDoRadiatorOnOffOnErrorExecuteClosure3x2)
                    }
                }, false, null)
    }

    /**
     * Sends which of the four buttons was pressed. A server rejection is only toasted by the
     * response check, and a timeout gets the shared dialog with no-op handlers.
     */
    private fun doWSSControl(device: Device, button: Int) {
        val params = JSONObject()
        try {
            params.put("area", device.area.toInt())
            params.put("zone", device.zone.toInt())
            params.put("device_sid", device.sid)
            params.put("sresp_button", button)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        mCommandFragment.sendRESTCommand(HomePortalCommands.DEVICE_WSS_CONTROL, GlobalInfo.sToken, params,
                object : VolleyResponseListener(mCommandFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    }
                },
                object : VolleyErrorListener(mCommandFragment, true, HomePortalCommands.DEVICE_WSS_CONTROL) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        showTimeoutDialog(volleyError, referencedFragment,
                                DeviceListAdapterDelegateDoWSSControlOnErrorExecuteClosure3x1,
                                DeviceListAdapterDelegateDoWSSControlOnErrorExecuteClosure3x2)
                    }
                }, true, null)
    }

    // Asks the DBT for its device type / mode after a confirmation
    private fun doDBTmodecontrol(device: Device) {
        // The dialog shows the current mode and is registered in the fragment's mDialogs list
        // before it is shown. Only OK sends the request; Cancel or an outside touch just closes
        // it.
        val builder = AlertDialog.Builder(mCommandFragment.context!!)
        builder.setMessage(UIHelper.getResString(R.string.v2_de_type_dbt) + " " + device.isDBTmode())
        builder.setPositiveButton(R.string.v2_ok) { _, _ -> sendDBTmodeRequest(device) }
        builder.setNegativeButton(R.string.v2_cancel, DeviceListAdapterDelegateDoDBTmodecontrolClosure4)
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mCommandFragment.mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Sends the device's current mode as dbt15_mode. A rejected response shows the server's
     * message in an error dialog; a success opens a second dialog with the mode the server
     * returns.
     */
    private fun sendDBTmodeRequest(device: Device) {
        val params = JSONObject()
        try {
            params.put("area", device.area.toInt())
            params.put("zone", device.zone.toInt())
            params.put("device_sid", device.sid)
            params.put("dbt15_mode", device.isDBTmode())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        mCommandFragment.sendRESTCommand(HomePortalCommands.DEVICE_DBT_DEVICETYPE, GlobalInfo.sToken, params,
                object : VolleyResponseListener(mCommandFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            showErrorDialog(responseJsonObject.optString("message"))
                            return
                        }
                        val builder = AlertDialog.Builder(referencedFragment.context!!)
                        builder.setMessage(UIHelper.getResString(R.string.v2_de_type_dbt) + " " +
                                (responseJsonObject.optJSONObject("data")?.optString("dbt15_mode") ?: device.isDBTmode()))
                        builder.setPositiveButton(R.string.v2_ok, DeviceListAdapterDelegateDoDBTmodecontrolOnResponseExecuteClosure2x1)
                        builder.setOnCancelListener(DeviceListAdapterDelegateDoDBTmodecontrolOnResponseExecuteClosure2x2)
                        val dialog = builder.create()
                        dialog.setCancelable(true)
                        dialog.setCanceledOnTouchOutside(true)
                        referencedFragment.mDialogs.add(dialog)
                        dialog.show()
                    }
                },
                object : VolleyErrorListener(mCommandFragment, true, HomePortalCommands.DEVICE_DBT_DEVICETYPE) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        showTimeoutDialog(volleyError, referencedFragment,
                                DeviceListAdapterDelegateDoDBTmodecontrolOnErrorExecuteClosure3x1,
                                DeviceListAdapterDelegateDoDBTmodecontrolOnErrorExecuteClosure3x2)
                    }
                }, true, null)
    }

    /**
     * Requests fresh device data only when the fragment has a DevicesCenter listener; without one
     * it does nothing. Called from error paths and from rejected thermostat and Taiseia responses.
     */
    internal fun refreshDevices() {
        mCommandFragment.mDevicesCenterListener?.let {
            DevicesCenter.getInstace().requestDataUpdate(null, mCommandFragment, it, false)
        }
    }

    /**
     * Shows a server message in a cancelable dialog registered in the fragment's mDialogs list; OK
     * uses a shared closure.
     */
    private fun showErrorDialog(message: String) {
        val builder = AlertDialog.Builder(mCommandFragment.context!!)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.v2_ok, DeviceListAdapterDelegateShowErrorDialogClosure)
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mCommandFragment.mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Opens a dialog only when the error's string form is exactly the Volley TimeoutError class
     * name. By Throwable.toString, that means a TimeoutError carrying no message; every other
     * error returns without a dialog. The caller's listeners are attached to OK and to cancel.
     */
    internal fun showTimeoutDialog(volleyError: VolleyError, referencedFragment: CommandFragment,
                                   okListener: android.content.DialogInterface.OnClickListener,
                                   cancelListener: android.content.DialogInterface.OnCancelListener) {
        if (volleyError.toString() == "com.android.volley.TimeoutError") {
            val builder = AlertDialog.Builder(referencedFragment.context!!)
            builder.setMessage(R.string.v2_mg_action_timeout)
            builder.setPositiveButton(R.string.v2_ok, okListener)
            builder.setOnCancelListener(cancelListener)
            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            referencedFragment.mDialogs.add(dialog)
            dialog.show()
        }
    }

    /************************* RESPONSE LISTENERS *************************/

    private class TYPE_THERMOSTATResponseListener(outerclass: CommandFragment, private val delegate: DeviceListAdapterDelegate)
        : VolleyResponseListener(outerclass, false) {
        /**
         * Refreshes only when the response check fails, so the list reloads the server's state
         * after a rejected thermostat command.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                delegate.refreshDevices()
            }
        }
    }

    private class TYPE_THERMOSTATErrorListener(outerclass: CommandFragment, private val delegate: DeviceListAdapterDelegate)
        : VolleyErrorListener(outerclass, false, HomePortalCommands.DEVICE_THERMOSTAT) {
        /**
         * Any network error refreshes devices; only a timeout also shows the dialog, and its
         * handlers do nothing.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            delegate.refreshDevices()
            delegate.showTimeoutDialog(volleyError, referencedFragment,
                    DeviceListAdapterDelegateTYPETHERMOSTATErrorListenerOnErrorExecuteClosure,
                    DeviceListAdapterDelegateTYPETHERMOSTATErrorListenerOnErrorExecuteClosure2)
        }
    }

    private class TYPE_TAISEIAResponseListener(outerclass: CommandFragment, private val delegate: DeviceListAdapterDelegate)
        : VolleyResponseListener(outerclass, false) {
        /**
         * Same rule as the thermostat listener: a rejected Taiseia command triggers a device
         * refresh.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                delegate.refreshDevices()
            }
        }
    }

    private class TYPE_TAISEIAErrorListener(outerclass: CommandFragment, private val delegate: DeviceListAdapterDelegate)
        : VolleyErrorListener(outerclass, false, HomePortalCommands.DEVICE_TAISEIA) {
        /**
         * Any error refreshes devices, and a timeout also shows the dialog; this listener reports
         * DEVICE_TAISEIA as its command.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            delegate.refreshDevices()
            delegate.showTimeoutDialog(volleyError, referencedFragment,
                    DeviceListAdapterDelegateTYPETAISEIAErrorListenerOnErrorExecuteClosure,
                    DeviceListAdapterDelegateTYPETAISEIAErrorListenerOnErrorExecuteClosure2)
        }
    }

    /**
     * Inner class, so the lazy dialog initializer can reach the delegate and its fragment through
     * outer.
     */
    internal inner class DialogManager {

        internal val outer: DeviceListAdapterDelegate
            get() = this@DeviceListAdapterDelegate

        /**
         * Built by the closure on first access and cached after that; it is created but not shown.
         */
        private val mPermissionDialog by lazy(DeviceListAdapterDelegateDialogManagerMPermissionDialogClosure2(this))
    }
}
