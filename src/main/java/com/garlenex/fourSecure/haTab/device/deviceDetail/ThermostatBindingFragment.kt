/*
 * Shows a device detail page that hosts a TMST15DetailFragment control panel and manages which
 * room the device belongs to. onCreateView inflates the layout, wires the rooming views and asks
 * for a fresh room list. Between onResume and onPause a daemon Timer re-reads the device on the UI
 * thread, so the name, area type and room views stay current. Room changes go through RoomManager,
 * and removals go through a REST command whose success triggers a full device refresh. Every
 * dialog shown is added to the inherited mDialogs list.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface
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

class ThermostatBindingFragment : PollingCommandFragment() {
    private var mDevice: Device? = null
    private var mDeviceID = ""
    private lateinit var mWrapperView: View
    private lateinit var mDeviceNameTV: TextView
    private lateinit var mAreaTypeTV: TextView
    private lateinit var mRoomingImageView: ImageView
    /**
     * Reset to 0 on each onCreateView.
     */
    private var mChoice: Int = 0
    private lateinit var mRoomedView: View
    private lateinit var mRoomNameTV: TextView
    /**
     * Non-null only between onResume and onPause.
     */
    private var mTimer: Timer? = null

    companion object {
        private const val ARG_DEVICE_ID = "device_id"

        /**
         * The ID goes into both the field and the arguments Bundle, because only the Bundle is
         * kept when the system recreates the fragment.
         */
        fun newInstance(deviceID: String): ThermostatBindingFragment {
            val result = ThermostatBindingFragment()
            result.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            result.arguments = args

            return result
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mChoice = 0

        // Prefers the Bundle value and falls back to the field if the Bundle has no ID.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID

        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        mWrapperView = inflater.inflate(R.layout.fragment_device_detail, container, false)
        mDeviceNameTV = mWrapperView.findViewById<TextView>(R.id.name_text_view)
        mAreaTypeTV = mWrapperView.findViewById<TextView>(R.id.area_type_text_view)
        mRoomingImageView = mWrapperView.findViewById<ImageView>(R.id.rooming_image_view)
        mRoomedView = mWrapperView.findViewById(R.id.room_added_view)
        mRoomNameTV = mWrapperView.findViewById(R.id.room_name_text_view)

        setupRoomingButton()

        // add control fragment
        val controlFragment = createFragment()
        if (controlFragment != null) {
            val fm = requireFragmentManager()
            // The lookup prevents a second control fragment from being added when the view is
            // inflated again while one already sits in control_view.
            var fragment: Fragment? = fm.findFragmentById(R.id.control_view)

            if(fragment == null) {
                fm.beginTransaction().add(R.id.control_view, controlFragment).commit()
            }
        }

        // request room list update
        RoomsCenter.getInstace().requestDataUpdate(null, this, object: DataCenter.OnDataCenterUpdatedListener{
            override fun onDataUpdatedSuccessful() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

            override fun onDataUpdatedFailed() {
            }
        }, false)

        return mWrapperView!!
    }

    override fun onResume() {
        super.onResume()

        doUpdateRoomingDataPeriodically()

    }

    override fun onPause() {
        super.onPause()

        // A cancelled java.util.Timer cannot accept new tasks, so the field is cleared and
        // onResume builds a fresh one.
        mTimer?.cancel()
        mTimer = null
    }

    private fun doUpdateRoomingDataPeriodically() {
        if(mTimer == null) {
            // A daemon timer thread does not keep the process alive.
            mTimer = Timer(true)
        }

        // The first run is immediate (delay 0), then it repeats every PERIOD_IN_MILLISECS.
        mTimer?.schedule(ValidateTokenTimerTask(this), 0, PERIOD_IN_MILLISECS.toLong())

    }

    /**
     * Holds the fragment only weakly, so a pending task does not keep it in memory.
     */
    private class ValidateTokenTimerTask constructor(fragment: ThermostatBindingFragment): TimerTask() {
        private val mThisWeakRef: WeakReference<ThermostatBindingFragment> = WeakReference(fragment)

        val runnable = Runnable {
            val frag: ThermostatBindingFragment = mThisWeakRef.get()!!
            if (frag.isAdded) {
                frag.updateViews()
            }
        }

        /**
         * run executes on the Timer's background thread, so the view work is handed to
         * UIHelper.runOnUIThread rather than touching views here.
         */
        override fun run() {
            UIHelper.runOnUIThread(runnable)
        }
    }

    /**
     * Looks the device up again on every call so that changes made elsewhere show up; if the
     * lookup returns null, the views keep their previous content.
     */
    fun updateViews() {
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        if(mDevice != null) {
            updateRoomingButton()
            updateDeviceBasics()
        }
    }

    private fun updateRoomingButton() {
        if (mDevice != null) {
            LogUtils.d("climax.4secure", "check room name = ${mDevice!!.getRoomName()}")
            // Exactly one of the add-to-room icon and the room-name view is visible, chosen by
            // whether the device reports a room name.
            if (mDevice!!.getRoomName() != null) {
                mRoomingImageView.visibility = View.GONE
                mRoomedView.visibility = View.VISIBLE
                mRoomNameTV.text = mDevice!!.getRoomName()
            } else {
                mRoomingImageView.visibility = View.VISIBLE
                mRoomedView.visibility = View.GONE
            }

        }
    }

    private fun updateDeviceBasics() {
        if (mDevice != null) {
            // Update device basics
            // Set Device name
            val nameString = UIHelper.getDeviceNameOrZone(mDevice)
            mDeviceNameTV.text = nameString
            // Set area type
            val areaTypeString = UIHelper.getAreaTypeString(mDevice!!)
            mAreaTypeTV.text = areaTypeString
        }

    }

    private fun setupRoomingButton() {
        // Clicking the room views assigns this device to a room or changes its room
        val clickListener = View.OnClickListener {
            // With an empty room list, a click does nothing.
            if(RoomsCenter.getInstace().rooms.size != 0) {
                // current device is already assigned to a room, we need to ask user
                // whether to delete from room and re-assign a new room, or simply
                // re-assign to a new room
                if (mDevice != null && mDevice!!.getRoomID() == null) {
                    showChangeRoomDialog()
                } else {
                    showRemoveOrChangeRoomDialog()
                }
            }
        }

        mRoomingImageView.setOnClickListener(clickListener)
        mRoomedView.setOnClickListener(clickListener)
    }

    /**
     * Does nothing when mDevice is null. After a successful change it re-reads the device and
     * refreshes only the rooming views.
     */
    private fun showChangeRoomDialog() {
        if (mDevice != null) {
            val roomManager = RoomManager(this, mDevice!!)
            roomManager.showChangeRoomDialog(object: DataCenter.OnDataCenterUpdatedListener {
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
    }

    private fun showRemoveOrChangeRoomDialog() {
        val builder = AlertDialog.Builder(context)
        val items = arrayOf(UIHelper.getResString(R.string.v2_ha_room_remove_device), UIHelper.getResString(R.string.v2_ha_room_de_reassign))
        builder.setItems(items, object: DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // The item index follows the items array: 0 is remove, and any other index (1) is
                // reassign.
                if (which == 0) {
                    // Delete option
                    doDeleteFromRoom()
                } else {
                    // Re-assign another room
                    showChangeRoomDialog()
                }
            }
        })

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()

    }

    /**
     * The REST command runs only after the user confirms with OK; cancelling the dialog sends
     * nothing.
     */
    private fun doDeleteFromRoom() {
        // Show confirm dialog
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.v2_mg_confirm_delete)
        builder.setPositiveButton(R.string.v2_ok, object: DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {

                // delete from room to default room
                val commandName = HomePortalCommands.ROOM_ROOM_DEVICES_DELETE
                val params = JSONObject()
                // If mDevice is null, params stays empty but the command is still sent.
                if (mDevice != null) {
                    try {
                        params.put("room_id", mDevice!!.getRoomID())
                        params.put("device_id", mDevice!!.getSid())
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                }

                // The two true arguments ask both listeners to handle the progress dialog; each
                // listener gets this fragment as its referenced fragment.
                sendRESTCommand(commandName,
                        GlobalInfo.sToken,
                        params,
                        ROOM_ROOM_DEVICES_DELETEResponseListener(this@ThermostatBindingFragment, true),
                        ROOM_ROOM_DEVICES_DELETEErrorListener(this@ThermostatBindingFragment, true, commandName),
                        true,
                        null)

            }
        })

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Used only by this fragment, which is why referencedFragment can be cast to
     * ThermostatBindingFragment.
     */
    private class ROOM_ROOM_DEVICES_DELETEResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            // This call returns false for a failed server result, and nothing further happens
            // then.
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {
                // update whole devices info here
                DevicesCenter.getInstace().requestDataUpdate(null, referencedFragment as ThermostatBindingFragment, UpdateListener(referencedFragment), false)
            }
        }

        /**
         * Weakly holds the fragment and refreshes its views only if it is still added when the
         * device update succeeds.
         */
        private class UpdateListener(fragment: ThermostatBindingFragment): DataCenter.OnDataCenterUpdatedListener {
            private val mWeakReference = WeakReference(fragment)
            override fun onDataUpdatedSuccessful() {
                val frag = mWeakReference.get()
                if (frag != null && frag.isAdded) {
                    frag.updateViews()
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

            override fun onDataUpdatedFailed() {
            }

        }

    }

    /**
     * Only an error whose string form is exactly the Volley TimeoutError class name produces a
     * dialog; every other error is ignored here.
     */
    internal class ROOM_ROOM_DEVICES_DELETEErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val cause = volleyError.toString()
            if (cause.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder(referencedFragment.context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok, object: DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {

                    }
                })
                builder.setOnCancelListener({ dialogInterface: DialogInterface ->

                })

                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                // The dialog is stored in the referenced fragment's mDialogs, like the dialogs
                // this fragment creates itself.
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    /**
     * Always returns a new TMST15DetailFragment built for the current device ID.
     */
    private fun createFragment(): Fragment {
        val result = TMST15DetailFragment.newInstance(mDeviceID)

        return result
    }

}
