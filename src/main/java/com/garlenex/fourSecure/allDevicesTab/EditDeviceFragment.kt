/*
 * Walks the user through editing one device at a time from a list passed in the hosting activity's
 * intent, with the static sIndex choosing which device the current fragment instance shows.
 * Confirming sends a set request with the old and new area and zone; a reply code of "000"
 * triggers a follow-up put. When the put succeeds, the flow either replaces this fragment with a
 * fresh instance for the next device, or resets and shows a completion dialog. Cancelling while
 * adding devices first deletes every listed device and then reaches the same put, where the
 * isCancel flag makes it reset and close the activity. ErrorListener handles server errors,
 * choosing a dialog from the code in the response body.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import android.content.Context
import android.net.http.AndroidHttpClient
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpStack
import com.android.volley.toolbox.OwnHttpClientStack
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.PanelCenter
import com.google.gson.Gson

import java.io.Serializable

import org.json.JSONObject

class EditDeviceFragment : CommandFragment() {
    companion object {
        /**
         * Lives in the companion, so it survives fragment replacement and even a new activity;
         * reset() must run at the end of every flow or the next launch would start mid-list.
         */
        internal var sIndex = 0

        fun instance() : EditDeviceFragment {
            return EditDeviceFragment()
        }
    }

    /**
     * Set by the cancel button so the put response closes the activity instead of advancing to the
     * next device.
     */
    private  var isCancel = false

    /**
     * Read lazily, so it is only touched once the fragment is attached; reset() clears this same
     * list object.
     */
    internal val mDeviceInfos by lazy {
        requireActivity().intent.getSerializableExtra(EditDeviceActivity.EXTRA_KEY_DEVICE_INFOS) as ArrayList<DeviceInfo>
    }

    /**
     * Decides both what cancel does and which completion dialog is shown; a value matching neither
     * enum branch makes both `when` blocks do nothing.
     */
    internal val mEntryPointType by lazy {
        requireActivity().intent.getSerializableExtra(EditDeviceActivity.EXTRA_KEY_ENTRY_POINT)
    }

    private lateinit var mDeviceImageView: ImageView

    private lateinit var mDeviceTypeTextView: TextView

    private lateinit var mAreaSpinner: Spinner

    private lateinit var mZoneSpinner: Spinner

    private lateinit var mNameEditText: EditText

    //region Dialogs
    internal val mAddDeviceCompleteDialog: AlertDialog by lazy(EditDeviceFragmentMAddDeviceCompleteDialogClosure2(this))

    /**
     * Lazy, so the dialog is only built the first time the last edit finishes in EDIT_DEVICE mode.
     */
    private val mUpdateCompleteDialog: AlertDialog by lazy(EditDeviceFragmentMUpdateCompleteDialogClosure2(this))

    internal inner class ErrorListener(showProgressDialog: Boolean, commandName: String): VolleyErrorListener(this@EditDeviceFragment, showProgressDialog, commandName) {
        internal val fragment: EditDeviceFragment get() = this@EditDeviceFragment

        private val mPermissionDialog: AlertDialog by lazy(EditDeviceFragmentErrorListenerMPermissionDialogClosure2(this))

        private val mZoneInUseDialog: AlertDialog by lazy(EditDeviceFragmentErrorListenerMZoneInUseDialogClosure2(this))

        private val mOperationFailDialog: AlertDialog by lazy(EditDeviceFragmentErrorListenerMOperationFailDialogClosure2(this))

        internal val mUpdateFailDialog: AlertDialog by lazy(EditDeviceFragmentErrorListenerMUpdateFailDialogClosure2(this))

        // With no network response or no body, no dialog is shown and only the sending dialog is
        // cleared.
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            Helper.logExecptionStackTrace(volleyError)

            val body = volleyError.networkResponse?.data?.toString(Charsets.UTF_8)
            if (body != null) {
                // Gson turns JSON numbers into Double, so the cast below only works when the
                // server sends "code" as a JSON string such as "008".
                val bodyMap = Gson().fromJson<Map<String, Any>>(body, Map::class.java)

                if (bodyMap.containsKey("code")){
                    val code = bodyMap["code"] as String
                    when (code){
                        "008" ->  //Permission denied
                            mPermissionDialog.show()

                        "996" -> // Zone number in use
                            mZoneInUseDialog.show()

                        else ->
                            mOperationFailDialog.show()
                    }
                }
            }

            // Runs on every error path, so the progress dialog never stays up after a failure.
            clearCommandSentDialog()
        }
    }
    //endregion

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // For example, with three devices and sIndex 1, this fragment shows the second device.
        val deviceInfo = mDeviceInfos[sIndex]

        val v = inflater.inflate(R.layout.fragment_device_info, container, false)

        mDeviceImageView = v.findViewById(R.id.device_image_view)
        mDeviceImageView.setImageResource(UIHelper.mapDeviceTypeToDeviceIconResourceID(deviceInfo.type))

        mDeviceTypeTextView = v.findViewById(R.id.device_type_text_view)
        mDeviceTypeTextView.text = UIHelper.mapTypeToReadableTypeNameByType(deviceInfo.type)

        initAreaSpinner(v, deviceInfo)

        initZoneSpinner(v, deviceInfo)

        val nameEditText = v.findViewById<EditText>(R.id.device_name_edit_text)

        // An unnamed device in zone "7" gets the v2_zone string, a space and 7.
        val nameText = if (deviceInfo.name.isEmpty()) {
            UIHelper.getResString(R.string.v2_zone) + " " + deviceInfo.zone
        } else {
            deviceInfo.name
        }
        nameEditText.setText(nameText)
        mNameEditText = nameEditText

        val cancelButton = v.findViewById<Button>(com.garlenex.homeportal.us.R.id.cancel_button)
        cancelButton.setOnClickListener {
            isCancel = true
            when (mEntryPointType) {
                // Each delete response then calls doPutPanelDevice, so with N devices up to N puts
                // are sent; the first successful one resets and finishes the activity.
                EntryPointType.ADD_DEVICE -> { //run delete command here, the put command follows in the delete response

                    for (info in mDeviceInfos) {
                        doDeletePanelDevice(info)
                    }

                }

                EntryPointType.EDIT_DEVICE ->
                    requireActivity().finish()

            }
        }

        val confirmButton = v.findViewById<Button>(R.id.confirm_button)

        // For example, with three devices, indices 0 and 1 show the next label and index 2 shows
        // the save label.
        if (sIndex < mDeviceInfos.size - 1) {
            confirmButton.setText(R.string.v2_next)
        } else {
            confirmButton.setText(R.string.v2_save)
        }

        confirmButton.setOnClickListener {
            doPostPanelDeviceSet()
        }

        return v
    }

    private fun initAreaSpinner(v: View, deviceInfo: DeviceInfo) {
        val areaHeaderTextView = v.findViewById<TextView>(R.id.area_header)

        mAreaSpinner = v.findViewById(R.id.area_spinner)

        // In XML version 2 the area cannot be changed, so the header and spinner are hidden and
        // doPostPanelDeviceSet falls back to the device's stored area.
        if (GlobalInfo.sXML_Version == 2){
            areaHeaderTextView.visibility = View.GONE
            mAreaSpinner.visibility = View.GONE

        } else {
            val areaList = ArrayList<String>()
            val panel = PanelCenter.getInstace().panel

            // For example, a panel with three areas gives "1", "2", "3"; a device in area "2" is
            // then preselected at position 1.
            for (i in 1..panel.mNumberOfAreas) {
                areaList.add(i.toString())
            }

            val adapter = SpinnerAdapter(context, areaList)
            // Matching is by string, so the device's area must be written the same way as these
            // plain decimal labels.
            val position = adapter.getPosition(deviceInfo.area)

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            mAreaSpinner.adapter = adapter
            mAreaSpinner.setSelection(position)
        }
    }

    private fun initZoneSpinner(v: View, deviceInfo: DeviceInfo) {
        mZoneSpinner = v.findViewById(R.id.zone_spinner)

        val zoneList = ArrayList<String>()

        // Version 2 panels take their zone count from the firmware version; other panels always
        // offer zones 1 to 80.
        val range = if (GlobalInfo.sXML_Version == 2) {
            getMPanelZoneRange(GlobalInfo.sFMVersion)
        } else {
            (1..80)
        }

        for (i in range) {
            zoneList.add(i.toString())
        }

        val adapter = SpinnerAdapter(context, zoneList)
        val position = adapter.getPosition(deviceInfo.zone)

        mZoneSpinner.adapter = adapter
        mZoneSpinner.setSelection(position)
    }

    /**
     * Looks only at the character before the first dot, so fmVersion must contain a dot with at
     * least one character ahead of it.
     */
    private fun getMPanelZoneRange(fmVersion: String): IntRange {
        val stringBuilder = StringBuilder(fmVersion)
        val firstDotIndex = stringBuilder.indexOf(".")
        val version = stringBuilder[firstDotIndex - 1]

        // For example, "0.9" yields '0' and zones 1 to 40, while "1.2" or "3.0" yield zones 1 to
        // 50.
        return when (version) {
            '0' -> (1..40)

            '1' -> (1..50)

            else -> (1..50)
        }
    }

    private fun doPostPanelDeviceSet() {
        val command = HomePortalCommands.SET_DEVICES_POST

        val params = JSONObject()
        val device = mDeviceInfos[sIndex]

        val area = if (GlobalInfo.sXML_Version == 2){
            device.area
        } else {
            mAreaSpinner.selectedItem.toString()
        }

        val zone = mZoneSpinner.selectedItem.toString()
        val sid = device.sid
        val name = mNameEditText.text.toString()

        // Both the current and the new area and zone are sent, so the device can be found by its
        // old position while it is moved.
        params.put("area", device.area)
        params.put("new_area", area)
        params.put("zone", device.zone)
        params.put("new_zone", zone)
        params.put("device_sid", sid)
        params.put("name", name)

        // Shown before sending; the response handler below and ErrorListener each clear it.
        showCommandSentDialog()
        sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(this@EditDeviceFragment, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                clearCommandSentDialog()

                if (responseJsonObject.has("code")) {
                    val code = responseJsonObject.getString("code")

                    // The put is sent only when the response passes the shared check and its code
                    // is "000"; any other reply ends the step with the fragment left as is.
                    if (result && code == "000") {
                        doPutPanelDevice()
                    }
                }
            }
        }, ErrorListener(false, command), false, null)
    }

    private fun  doPutPanelDevice() {
        val command = HomePortalCommands.PANEL_DEVICE_PUT

        // The put carries an empty body; it always follows a set or a delete.
        val params = JSONObject()

        showCommandSentDialog()
        sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(this@EditDeviceFragment, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                clearCommandSentDialog()

                if (result) {
                    // Reached after a cancel-triggered delete; clearing the list and index before
                    // finishing lets the next launch start fresh.
                    if (isCancel){
                        reset()

                        (referencedFragment as EditDeviceFragment).requireActivity().finish()

                    } else {
                        if (sIndex < mDeviceInfos.size - 1) {
                            sIndex += 1

                            // The new instance reads the incremented sIndex in onCreateView and so
                            // shows the next device.
                            UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, EditDeviceFragment.instance())
                        } else {
                            // After the last device, the shared state is cleared before a
                            // completion dialog is chosen by entry point.
                            reset()

                            when (mEntryPointType) {
                                EntryPointType.ADD_DEVICE -> {
                                    mAddDeviceCompleteDialog.show()
                                }

                                EntryPointType.EDIT_DEVICE -> {
                                    mUpdateCompleteDialog.show()
                                }
                            }
                        }
                    }
                }

            }
        }, ErrorListener(false, command), false, null)
    }

    /**
     * Called only when a flow ends (finished, cancelled or a failed delete), since sIndex is
     * shared across instances.
     */
    internal fun reset() {
        mDeviceInfos.clear()
        sIndex = 0
    }

    /**
     * Does nothing when the fragment has no context, so no delete and no follow-up put are sent.
     */
    private fun doDeletePanelDevice(deviceInfo: DeviceInfo) {
        val context = context
        if (context != null) {
            val packageName = context.packageName
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)

            // The user agent is the package name, a slash and the version code, e.g. a versionCode
            // of 42 gives "…/42".
            val userAgent = packageName + "/" + packageInfo.versionCode

            val httpStack: HttpStack = OwnHttpClientStack(AndroidHttpClient.newInstance(userAgent))

            // Each call builds its own request queue over this stack instead of going through
            // sendRESTCommand.
            val requestQueue = Volley.newRequestQueue(context, httpStack)

            val command = HomePortalCommands.PANEL_DEVICE
            val baseURL = UIHelper.getResString(R.string.base_url)
            val url = baseURL + command

            showCommandSentDialog()

            val stringRequest = EditDeviceFragmentDoDeletePanelDeviceStringRequestClosure(this, deviceInfo, url, Request.Method.DELETE, url, Response.Listener<String> { response ->
                clearCommandSentDialog()

                if (response != null) {
                    val responseJSONObject = JSONObject(response)

                    // The device is counted as removed only when "result" is the string "true";
                    // any other reply is only skipped in the log, and the put below still runs.
                    if (responseJSONObject.has("result") && responseJSONObject.getString("result") == "true") {
                        LogUtils.d("climax.4secure", "Device has been removed.")
                    }
                }

                // continue with the put command after the delete
                doPutPanelDevice()
            }, Response.ErrorListener { error ->
                Helper.logExecptionStackTrace(error)
                // A failed delete abandons the whole add flow: state is cleared and the activity
                // closes without sending a put.
                reset()
                requireActivity().finish()

            })

            requestQueue.add(stringRequest)
        }
    }

    /**
     * Holds the labels for the area and zone spinners, with separate layouts for the closed view
     * and the dropdown rows.
     */
    private class SpinnerAdapter(context: Context?,
                                 private val objects: ArrayList<out String>)
        : ArrayAdapter<String>(context, R.layout.edit_device_spinner_text_dropdown, objects) {

        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v = mInflater.inflate(R.layout.edit_device_spinner_text, parent, false)

            val itemTextView = v.findViewById<TextView>(R.id.item_text_view)
            itemTextView.text = getItem(position)

            return v
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v = mInflater.inflate(R.layout.edit_device_spinner_text_dropdown, parent, false)

            val itemTextView = v.findViewById<TextView>(R.id.item_text_view)
            itemTextView.text = getItem(position)

            return v
        }

        /**
         * Reads straight from the list passed in, which is the same list getPosition searches.
         */
        override fun getItem(position: Int): String {
            return objects[position]
        }
    }

    /**
     * ADD_DEVICE makes cancel delete the newly listed devices, while EDIT_DEVICE makes cancel only
     * close the screen.
     */
    enum class EntryPointType {
        ADD_DEVICE,
        EDIT_DEVICE
    }

    /**
     * Serializable so a list of these can travel as an intent extra; area and zone are kept as
     * strings so they can be matched against the spinner labels.
     */
    data class DeviceInfo(
            val sid: String,
            val type: String,
            val area: String,
            val zone: String,
            val name: String
    ) : Serializable
}
