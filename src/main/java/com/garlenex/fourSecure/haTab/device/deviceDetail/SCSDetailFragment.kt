/*
 * Lets the user bind one switch device to a group or to another bindable device through a spinner.
 * Opening the view looks up the device by the id from the arguments and asks DevicesCenter for
 * fresh data with a listener kept in mDevicesCenterListener. setDeviceSpinner rebuilds the rows
 * from the current groups and devices and preselects the stored bind tag. Picking another row
 * posts SET_DEVICES_POST; on success the tag is stored on the device and PANEL_DEVICE_PUT follows,
 * and its success requests the device data again. A rejected or failed set puts the spinner back
 * on the stored tag, and a timeout of either request shows a dismissible dialog.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter
import org.json.JSONException
import org.json.JSONObject

/**
 * Detail of a SCS (switch) device: binds the switch to a group or a device (bind_device_tag)
 */
class SCSDetailFragment : PollingCommandFragment() {
    /**
     * May stay null when no device matches the id; every later use checks it, and without it no
     * bind request is sent.
     */
    internal var mDeviceSCS: Device? = null
    internal var mDeviceID = ""
    internal lateinit var mSettingBlock: View
    internal lateinit var mSpinner: Spinner
    /**
     * Snapshots taken by setDeviceSpinner; spinner positions are turned into tags against these
     * lists, so they must match the adapter's rows.
     */
    private var mGroups = ArrayList<Group>()
    private var mDevices = ArrayList<Device>()

    companion object {
        // Spinner rows: 0 = initial selection (hidden), 1 = not assigned, then groups, then devices
        private const val NOT_ASSIGNED_TAG = "0"

        fun newInstance(deviceID: String): SCSDetailFragment {
            val fragment = SCSDetailFragment()
            fragment.mDeviceID = deviceID
            // The id goes into the arguments as well, so it survives the fragment being re-created
            // by the system, where only the empty constructor runs.
            fragment.arguments = Bundle().apply { putString("device_id", deviceID) }

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_scs_detail, container, false)
        mSettingBlock = v.findViewById(R.id.device_spinner_block)
        mSpinner = v.findViewById(R.id.device_spinner)

        // The argument wins; the field is kept only when no argument is present.
        mDeviceID = arguments?.getString("device_id") ?: mDeviceID
        mDeviceSCS = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // Kept in a field because PutDeviceResponseListener reuses the same listener for its
        // refresh request.
        mDevicesCenterListener = SCSDetailFragmentOnCreateViewClosure(this)
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)

        return v
    }

    internal fun setDeviceSpinner(bindTag: String) {
        // Copies are taken, so later changes in the centers do not move rows under the current
        // adapter.
        mGroups = ArrayList(GroupsCenter.getInstace().groups)
        // The device itself is left out so it cannot be bound to itself, and only the types in
        // isBindableType are offered.
        mDevices = ArrayList(DevicesCenter.getInstace().getDevices(DevicesCenter.NonCameraHAPredicate).filter {
            it.sid != mDeviceID && isBindableType(it.type)
        })

        val names = ArrayList<String>()
        mGroups.forEach { names.add(it.mName) }
        mDevices.forEach { names.add(it.name) }

        val adapter = SCSListSpinnerAdapter(requireContext(), R.layout.spinner_text, names)
        adapter.setGroups(mGroups)
        adapter.setDevices(mDevices)
        // The listener is removed before the adapter and selection change, so setting the stored
        // tag as the selection does not post a bind request.
        mSpinner.onItemSelectedListener = null
        mSpinner.adapter = adapter
        mSpinner.setSelection(positionOfTag(bindTag), false)

        mSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Row 0 is the initial row and never sends a request.
                if (position == 0) {
                    return
                }
                val tag = tagOfPosition(position)
                // Nothing is posted when the chosen tag equals the device's stored tag.
                if (tag != mDeviceSCS?.getmBindDeviceTag()) {
                    doSetBindDeviceTag(tag)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    private fun isBindableType(type: String): Boolean {
        return type == Device.TYPE_POWER_SWITCH_METER || type == Device.TYPE_POWER_SWITCH_SENSOR
                || type == Device.TYPE_DIMMER || type == Device.TYPE_DIMMER_METER
                || type == Device.TYPE_HUE || type == Device.TYPE_SHUTTER
    }

    /**
     * Maps a tag to a row: "0" or empty gives row 1, group i gives i + 2, and device j gives j + 2
     * + number of groups; an unknown tag falls back to row 1. With 2 groups, device index 1 is row
     * 5.
     */
    private fun positionOfTag(bindTag: String): Int {
        if (bindTag == NOT_ASSIGNED_TAG || bindTag.isEmpty()) {
            return 1
        }
        val groupIndex = mGroups.indexOfFirst { it.mId == bindTag }
        if (groupIndex >= 0) {
            return groupIndex + 2
        }
        val deviceIndex = mDevices.indexOfFirst { it.sid == bindTag }
        if (deviceIndex >= 0) {
            return deviceIndex + 2 + mGroups.size
        }
        return 1
    }

    /**
     * Inverse of positionOfTag: row 5 with 2 groups gives data index 3, which is device index 1.
     * Row 1 gives a negative index and therefore NOT_ASSIGNED_TAG.
     */
    private fun tagOfPosition(position: Int): String {
        val dataPos = position - 2
        return when {
            dataPos < 0 -> NOT_ASSIGNED_TAG
            dataPos < mGroups.size -> mGroups[dataPos].mId
            else -> mDevices[dataPos - mGroups.size].sid
        }
    }

    private fun doSetBindDeviceTag(tag: String) {
        // Without a resolved device, no request is sent.
        val device = mDeviceSCS ?: return
        val params = JSONObject()
        // A JSONException is only logged, and the request still goes out with whatever fields were
        // set.
        try {
            params.put("area", device.area)
            params.put("zone", device.zone)
            params.put("device_sid", device.sid)
            params.put("bind_device_tag", tag)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.SET_DEVICES_POST, GlobalInfo.sToken, params,
                PANELDEVICESETResponseListener(this, true, tag),
                PANELDEVICESETErrorListener(this, true, HomePortalCommands.SET_DEVICES_POST),
                true, null)
    }

    private fun doPutDevice() {
        // Sent with an empty body after a successful bind-tag change.
        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_PUT, GlobalInfo.sToken, JSONObject(),
                PutDeviceResponseListener(this, true),
                PutDeviceErrorListener(this, true, HomePortalCommands.PANEL_DEVICE_PUT),
                true, null)
    }

    /************************* RESPONSE LISTENERS *************************/

    private class PANELDEVICESETResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean, private val tag: String)
        : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // The cast holds because these listeners are only built with this fragment as
            // outerclass.
            val frag = referencedFragment as SCSDetailFragment
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                // The device is updated locally before the follow-up PUT, so the spinner's
                // duplicate check sees the new tag.
                frag.mDeviceSCS?.setmBindDeviceTag(tag)
                frag.doPutDevice()
            } else {
                // The server refused, so the spinner is rebuilt on the unchanged stored tag and
                // the user's choice is undone.
                frag.mDeviceSCS?.let { frag.setDeviceSpinner(it.getmBindDeviceTag()) }
            }
        }
    }

    private class PANELDEVICESETErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String)
        : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val frag = referencedFragment as SCSDetailFragment
            // The spinner goes back to the stored tag for every error, before the timeout check.
            frag.mDeviceSCS?.let { frag.setDeviceSpinner(it.getmBindDeviceTag()) }

            // Matches only a TimeoutError without a message, since Throwable.toString then gives
            // the bare class name.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                // Needs the fragment to still have a context; the !! throws if it is detached.
                val builder = AlertDialog.Builder(referencedFragment.context!!)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok, SCSDetailFragmentPANELDEVICESETErrorListenerOnErrorExecuteClosure)
                builder.setOnCancelListener(SCSDetailFragmentPANELDEVICESETErrorListenerOnErrorExecuteClosure2)
                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                // The dialog is recorded in the fragment's mDialogs list before it is shown.
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    private class PutDeviceResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean)
        : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val frag = referencedFragment as SCSDetailFragment
                // After the PUT is accepted, device data is requested again through the listener
                // created in onCreateView.
                DevicesCenter.getInstace().requestDataUpdate(null, frag, frag.mDevicesCenterListener!!, false)
            }
        }
    }

    private class PutDeviceErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String)
        : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // A failed PUT leaves the spinner alone; only a timeout without a message gets a
            // dialog.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder(referencedFragment.context!!)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok, SCSDetailFragmentPutDeviceErrorListenerOnErrorExecuteClosure)
                builder.setOnCancelListener(SCSDetailFragmentPutDeviceErrorListenerOnErrorExecuteClosure2)
                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }
}
