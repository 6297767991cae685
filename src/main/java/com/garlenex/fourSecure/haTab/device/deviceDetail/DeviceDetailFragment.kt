/*
 * Shows one device's detail screen: its name, its area type and its room, plus a control fragment
 * chosen by device type and placed in control_view. onResume starts a daemon Timer that, right
 * away and then every PERIOD_IN_MILLISECS, posts a refresh to the UI thread. The refresh re-reads
 * the device from DevicesCenter and redraws the views, and onPause cancels the timer. Tapping the
 * room area either opens the room-assignment dialog or offers remove and reassign options. Removal
 * sends ROOM_ROOM_DEVICES_DELETE and, on success, reloads device data and redraws the views.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.RoomManager
import com.garlenex.fourSecure.models.RoomsCenter
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject

class DeviceDetailFragment : PollingCommandFragment() {
    /**
     * Filled by newInstance and read back from the "device_id" argument in onCreateView, because
     * the arguments bundle is kept when the framework recreates the fragment and this field is
     * not.
     */
    private var mDeviceID = ""
    /**
     * A snapshot from DevicesCenter that updateViews replaces on each refresh; it is null when no
     * device has this ID, and the code below guards every use.
     */
    private var mDevice: Device? = null
    private var mChoice = 0
    private lateinit var mWrapperView: View
    private lateinit var mDeviceNameTV: TextView
    private lateinit var mAreaTypeTV: TextView

    private lateinit var mRoomingImageView: ImageView
    private lateinit var mRoomedView: View
    private lateinit var mRoomNameTV: TextView

    companion object {
        /**
         * Stores the ID twice: in the field for immediate use, and in the arguments so that a
         * recreated instance can recover it.
         */
        fun newInstance(deviceID: String): DeviceDetailFragment {
            val frag = DeviceDetailFragment()
            frag.mDeviceID = deviceID
            frag.arguments = Bundle().apply { putString("device_id", deviceID) }
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mChoice = 0
        // The argument wins; the field is used only when there are no arguments or the key is
        // absent.
        mDeviceID = arguments?.getString("device_id") ?: mDeviceID
        // If this returns null, createFragment returns null and no control fragment is added; the
        // text views stay empty until a refresh finds the device.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        mWrapperView = inflater.inflate(R.layout.fragment_device_detail, container, false)

        mDeviceNameTV = mWrapperView.findViewById(R.id.name_text_view)
        mAreaTypeTV = mWrapperView.findViewById(R.id.area_type_text_view)

        mRoomingImageView = mWrapperView.findViewById(R.id.rooming_image_view)
        mRoomedView = mWrapperView.findViewById(R.id.room_added_view)
        mRoomNameTV = mWrapperView.findViewById(R.id.room_name_text_view)

        setupRoomingButton()

        createFragment()?.run {
            // Adds the control fragment only when control_view is still empty, so recreating this
            // view does not stack a second control fragment.
            if (this@DeviceDetailFragment.requireFragmentManager().findFragmentById(R.id.control_view) == null)
                this@DeviceDetailFragment.requireFragmentManager().beginTransaction().add(R.id.control_view, this).commit()
        }
        // All three callbacks are empty, so nothing here reacts to the outcome; the click handler
        // reads RoomsCenter.rooms on its own when tapped.
        RoomsCenter.getInstace().requestDataUpdate(null, this, object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

            override fun onDataUpdatedFailed() {
            }
        }, false)

        return mWrapperView
    }

    override fun onResume() {
        super.onResume()

        // Because the timer's delay is 0, the first updateViews runs just after resume, and that
        // is what first fills the name, type and room views.
        doUpdateRoomingDataPeriodically()
    }

    override fun onPause() {
        super.onPause()

        // Nulling the field makes the next onResume build a new Timer, since a cancelled Timer
        // throws IllegalStateException if it is scheduled again.
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
    }

    private var mTimer: Timer? = null

    private fun doUpdateRoomingDataPeriodically() {
        if (mTimer == null)
            // A daemon timer thread does not keep the process alive by itself.
            mTimer = Timer(true)

        // Uses fixed-delay scheduling: each run is timed from when the previous run started
        // executing, so late runs are not bunched up to catch up.
        mTimer!!.schedule(ValidateTokenTimerTask(this), 0, PERIOD_IN_MILLISECS.toLong())
    }

    /**
     * Refreshes the views, not a token. It runs on the timer thread and hands the work to the UI
     * thread, because the views may only be touched there. The weak reference stops a queued task
     * from keeping the fragment reachable.
     */
    private class ValidateTokenTimerTask(fragment: DeviceDetailFragment) : TimerTask() {
        private val mThisWeakRef: WeakReference<DeviceDetailFragment>

        init {
            mThisWeakRef = WeakReference(fragment)
        }

        override fun run() {
            UIHelper.runOnUIThread(runnable)
        }

        val runnable = Runnable {
            val thisFragment = mThisWeakRef.get()

            // Skips the refresh while the fragment is not attached, such as between a detach and
            // the timer being cancelled.
            if (thisFragment!!.isAdded)
                thisFragment.updateViews()
        }
    }

    /**
     * Re-reads the device so that changes made elsewhere in DevicesCenter, such as a new room,
     * appear; if the device has gone, the views keep their last values.
     */
    fun updateViews() {
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        mDevice?.let {
            updateRoomingButton()

            updateDeviceBasics()
        }
    }

    private fun updateRoomingButton() {
        mDevice?.let {
            LogUtils.d("climax.4secure", "check room name = " + it.roomName)
            // A null roomName shows the add-to-room image; otherwise it shows the room view with
            // that name. The click handler branches on roomID instead.
            if (it.roomName != null) {
                mRoomingImageView.visibility = View.GONE
                mRoomedView.visibility = View.VISIBLE

                mRoomNameTV.text = it.roomName
            } else {
                mRoomingImageView.visibility = View.VISIBLE
                mRoomedView.visibility = View.GONE
            }
        }
    }

    private fun updateDeviceBasics() {
        mDevice?.let {
            val name = UIHelper.getDeviceNameOrZone(it)
            mDeviceNameTV.text = name

            val type: String = UIHelper.getAreaTypeString(it)
            mAreaTypeTV.text = type
        }
    }

    private fun setupRoomingButton() {
        val roomingClicker = View.OnClickListener {
            // Taps do nothing while RoomsCenter has no rooms, since there would be nothing to
            // choose.
            if (RoomsCenter.getInstace().rooms.size == 0)
                return@OnClickListener

            // A device without a roomID goes straight to assignment. A device that has one, or a
            // null mDevice, gets the remove-or-change menu.
            mDevice?.let {
                if (it.roomID == null) {
                    showChangeRoomDialog()
                    return@OnClickListener
                }
            }
            showRemoveOrChangeRoomDialog()
        }

        // Both views share one listener; updateRoomingButton makes only one of them visible at a
        // time.
        mRoomingImageView.setOnClickListener(roomingClicker)
        mRoomedView.setOnClickListener(roomingClicker)
    }

    private fun showChangeRoomDialog() {
        if (mDevice != null)
            // On success it re-reads the device and redraws only the room views; failure leaves
            // the screen as it was.
            RoomManager(this, mDevice!!).showChangeRoomDialog(object : DataCenter.OnDataCenterUpdatedListener {
                override fun onDataUpdatedSuccessful() {
                    mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                    updateRoomingButton()
                }

                override fun onDataUpdatedSuccessfulForControl() {
                }

                override fun onDataUpdatedFailed() {
                }
            })
    }

    private fun showRemoveOrChangeRoomDialog() {
        val builder = AlertDialog.Builder(context!!)
        // The order of these items matters: the click callback treats index 0 as remove and any
        // other index as reassign.
        val items = arrayOf(UIHelper.getResString(R.string.v2_ha_room_remove_device), UIHelper.getResString(R.string.v2_ha_room_de_reassign))

        builder.setItems(items) { _, item ->
            if (item == 0)
                doDeleteFromRoom()
            else
                showChangeRoomDialog()
        }
        val alert = builder.create()
        alert.setCancelable(true)
        alert.setCanceledOnTouchOutside(true)
        // Tracked in the inherited mDialogs list, as every dialog in this class is.
        mDialogs.add(alert)
        alert.show()
    }

    private fun doDeleteFromRoom() {
        val builder = AlertDialog.Builder(context!!)
        // Nothing is sent until the user confirms with OK.
        builder.setMessage(R.string.v2_mg_confirm_delete)

        builder.setPositiveButton(R.string.v2_ok) { _, _ ->
            val jsonObject = JSONObject()

            // When mDevice is null, the command goes out with an empty JSON body.
            mDevice?.let {
                try {
                    jsonObject.put("room_id", it.roomID)
                    jsonObject.put("device_id", it.sid)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            }

            // Passes the global token, and both listeners are told to use the progress dialog.
            sendRESTCommand(HomePortalCommands.ROOM_ROOM_DEVICES_DELETE, GlobalInfo.sToken, jsonObject, ROOM_ROOM_DEVICES_DELETEResponseListener(this, true), ROOM_ROOM_DEVICES_DELETEErrorListener(this, true, HomePortalCommands.ROOM_ROOM_DEVICES_DELETE), true, null)
        }

        val alert = builder.create()
        alert.setCancelable(true)
        alert.setCanceledOnTouchOutside(true)
        mDialogs.add(alert)
        alert.show()
    }

    /**
     * checkCommandResponseAndShowServerErrorToast returns whether the server reported success.
     * Only then is device data reloaded, and UpdateListener calls updateViews so that the room
     * label clears.
     */
    private class ROOM_ROOM_DEVICES_DELETEResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val isSuccess = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (isSuccess) {
                // This listener is only created in doDeleteFromRoom, so referencedFragment is a
                // DeviceDetailFragment.
                val fragment = referencedFragment as DeviceDetailFragment
                DevicesCenter.getInstace().requestDataUpdate(null, fragment, UpdateListener(fragment), false)
            }
        }

        private class UpdateListener(fragment: DeviceDetailFragment) : DataCenter.OnDataCenterUpdatedListener {
            /**
             * Held weakly and checked with isAdded, so a slow data reload neither keeps the
             * fragment reachable nor touches a detached view.
             */
            private val mWeakReference: WeakReference<DeviceDetailFragment> = WeakReference(fragment)

            override fun onDataUpdatedSuccessful() {
                val fragment = mWeakReference.get()

                if (fragment != null && fragment.isAdded)
                    fragment.updateViews()
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

            override fun onDataUpdatedFailed() {
            }
        }
    }


    /**
     * Only a timeout shows a dialog here. It is found by comparing the error's string form with
     * the TimeoutError class name, and any other error gets no dialog from this listener.
     */
    private class ROOM_ROOM_DEVICES_DELETEErrorListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val errorMessage = volleyError.toString()

            if (errorMessage.toString() == "com.android.volley.TimeoutError") {

                val builder = AlertDialog.Builder(referencedFragment.context!!)
                builder.setMessage(R.string.v2_mg_action_timeout)

                builder.setPositiveButton(R.string.v2_ok) { _, _ -> }

                builder.setOnCancelListener { }

                val alert = builder.create()
                alert.setCancelable(true)
                alert.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(alert)
                alert.show()
            }
        }
    }

    /**
     * Maps the device's type string to its control fragment. For example,
     * "device_type.co2_detector" sets frag to an AQSDetailFragment, which is returned at the end.
     * Several types share one class: dimmer, dimmer_meter and power_meter use
     * PowerSwitchMeterDetailFragment, and switch uses SCSDetailFragment. WSS is delegated to the
     * flavor. An unknown type or a null device yields null, and nothing is added.
     */
    private fun createFragment(): Fragment? {
        var frag: Fragment? = null
        mDevice?.let {
            when (it.type) {
                "device_type.aqs", "device_type.co2_detector" -> {
                    frag = AQSDetailFragment.newInstance(mDeviceID)
                }
                "device_type.scs" -> return SCSDetailFragment.newInstance(mDeviceID)
                "device_type.thermostat" -> return ThermostatDetailFragment.newInstance(mDeviceID)
                "device_type.power_switch_meter" -> return PowerSwitchMeterDetailFragment.newInstance(mDeviceID)
                "device_type.dimmer" -> return PowerSwitchMeterDetailFragment.newInstance(mDeviceID)
                "device_type.dimmer_meter" -> return PowerSwitchMeterDetailFragment.newInstance(mDeviceID)
                "device_type.shutter" -> return ShutterDetailFragment.newInstance(mDeviceID)
                "device_type.wss" -> return FlavorFactory.getFlavorInstance().getWSSDetailFragment(mDeviceID)
                "device_type.taiseia_hvac" -> return TaiseiaDetailFragment.newInstance(mDeviceID)
                "device_type.power_meter" -> return PowerSwitchMeterDetailFragment.newInstance(mDeviceID)
                "device_type.switch" -> return SCSDetailFragment.newInstance(mDeviceID)
                "device_type.radiator" -> return RadiatorDetailFragment.newInstance(mDeviceID)
                "device_type.hue" -> return HueDetailFragment.newInstance(mDeviceID)
                "device_type.upic" -> return UPICDetailFragment.newInstance(mDeviceID)
                else -> {
                }
            }
        }

        return frag
    }
}
