/*
 * Lists devices that a security panel reports while it is in learning mode, and lets the user pick
 * one to add to the panel. Resuming the fragment sends a start-learning request and pausing it
 * sends a stop. Device lists from learning-status responses are merged into mGroupData, then
 * regrouped by sid prefix into mGroupData and mChildData, which the expandable-list adapter reads.
 * Confirming takes the sids of the selected group and posts them to the panel. A success code then
 * leads to a second request. Every request failure goes through ErrorListener, which shows a
 * message and closes the activity.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson

import java.util.Timer
import java.util.TimerTask

import kotlin.lazy

import org.json.JSONArray
import org.json.JSONObject

class DeviceListFragment : CommandFragment(){
    /**
     * Polling interval in milliseconds. With TimerManager, a 5000 ms period and a 300000 ms
     * timeout give 60 onSchedule ticks, and the 61st tick reports a timeout.
     */
    val UPDATE_PERIOD_IN_MS = 5000L
    val UPDATE_TIMEOUT_IN_MS = 300000L

    private lateinit var mExpandableListView :ExpandableListView
    private lateinit var mCancelButton: Button
    internal lateinit var mConfirmButton: Button
    internal lateinit var mAdapter: ExpandableListAdapter
    internal lateinit var mRefreshButton: ImageView
    /**
     * Filled by createDeviceInfos from the status response, and replaced with a new list on each
     * successful response.
     */
    internal lateinit var mDeviceInfos : ArrayList<EditDeviceFragment.DeviceInfo>

    companion object {
        fun instance() : DeviceListFragment {
            return DeviceListFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The buttons are wired before the list exists, which works because the confirm handler
        // reads mAdapter only when clicked.
        val v = inflater.inflate(R.layout.fragment_add_device_scan_list, container, false)
        initButtons(v)
        initExpandableListView(v)
        return v
    }

    override fun onResume() {
        super.onResume()
        // Each resume asks the panel to enter learning mode, and onPause sends the matching stop.
        startLearning(true)
    }

    override fun onPause() {
        super.onPause()
        startLearning(false)
    }

    private fun initButtons(v: View){
        mRefreshButton = v.findViewById(R.id.device_refresh_image_view) as ImageView

        mCancelButton = v.findViewById(R.id.cancel_button) as Button
        mCancelButton.setOnClickListener {
            // Cancel closes the whole hosting activity, not just this fragment.
            requireActivity().finish()
        }

        mConfirmButton = v.findViewById(R.id.confirm_button) as Button
        mConfirmButton.setOnClickListener {
            // With no group selected this is an empty list, and the empty list is still posted to
            // the panel.
            val sids  = mAdapter.getSelectionSids()
            addDeviceToPanel(sids)
        }
    }

    private fun initExpandableListView(v: View){
        mExpandableListView = v.findViewById(R.id.device_list) as ExpandableListView
        // A null indicator hides the default expand arrow, and expandAllGroup keeps every group
        // open.
        mExpandableListView.setGroupIndicator(null)
        mAdapter = ExpandableListAdapter()
        mExpandableListView.setAdapter(mAdapter)
    }

    private fun expandAllGroup() {
        // With zero groups the range 0..-1 is empty and nothing is expanded.
        val count = mAdapter.groupCount
        (0..count-1).forEach {
            mExpandableListView.expandGroup(it)
        }
    }

    /**
     * Handles failures of all requests in this fragment. The command name is passed on to the
     * generic handler when the error carries no response body.
     */
    private inner class ErrorListener(mShowProgressDialog:Boolean, val mCommandName:String) : VolleyErrorListener(this@DeviceListFragment, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // A server body is parsed as a JSON map, and its "code" and "message" entries are read
            // as strings.
            if (volleyError.networkResponse?.data != null) {
                val body = String(
                    volleyError.networkResponse.data,
                    Charsets.UTF_8
                )
                val bodyMap: Map<String, Any>? =
                    Gson().fromJson(body, Map::class.java) as Map<String, Any>?
                if (bodyMap != null && bodyMap.containsKey("code")) {
                    val bodyCode = bodyMap["code"] as String
                    var bodyMessage = bodyMap["message"] as String
                    // Code "996" replaces the server text with a local message about the system
                    // being armed. Any other code shows the server message as it is.
                    when (bodyCode) {
                        "996" -> bodyMessage =
                            UIHelper.getResString(R.string.v2_mg_op_not_allowed_system_armed)
                    }
                    UIHelper.showToast(bodyMessage)
                }
            } else {
                VolleyClient.handleVolleyClientError(mCommandName,volleyError)
            }
            // On any error, with or without a body, the progress dialog is cleared and the
            // activity is closed.
            clearCommandSentDialog()
            requireActivity().finish()
        }
    }

    /**
     * Groups come from mGroupData. A group's children are the mChildData entry keyed by that
     * group's sid. mCurrentSelectionIndex holds the single selected group position, and -1 means
     * none is selected.
     */
    inner class ExpandableListAdapter : BaseExpandableListAdapter() {

        var mCurrentSelectionIndex = -1
        internal val fragment: DeviceListFragment get() = this@DeviceListFragment

        override fun getGroup(groupPosition: Int): Any {
            return mGroupData[groupPosition]
        }

        /**
         * Children are shown for information only, so selection happens only through the group's
         * radio button.
         */
        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }

        /**
         * IDs are list positions: group position for groups and child position for children.
         */
        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
            // A recycled row is reused, and a new row is inflated only when the list passes none.
            var groupItemView = convertView
            if (groupItemView == null) {
                val layoutInflater = LayoutInflater.from(this@DeviceListFragment.context)
                groupItemView = layoutInflater.inflate(R.layout.device_list_row_add_device_group, parent, false)
            }

            val groupItem = getGroup(groupPosition) as Device
            val iconImageView = groupItemView!!.findViewById(R.id.device_image_view) as ImageView
            iconImageView.setImageResource(getDeviceIconResId(groupItem.type))
            val typeTextView = groupItemView.findViewById<View>(R.id.device_type_text_view) as TextView
            typeTextView.text = UIHelper.mapTypeToReadableTypeNameByType(groupItem.type)
            val radioButton = groupItemView.findViewById<View>(R.id.device_radio_button) as RadioButton
            // Only the row whose position equals mCurrentSelectionIndex shows as checked, so the
            // list acts as a single-choice group.
            radioButton.setChecked(mCurrentSelectionIndex == groupPosition)
            // The click handler gets this adapter, the row position and the button.
            radioButton.setOnClickListener(DeviceListFragmentExpandableListAdapterGetGroupViewInlinedLetLambda1(this, groupPosition, radioButton))

            // Multi-sensor groups show a generic label instead of an icon
            if (mChildData.containsKey(groupItem.sid)) {
                typeTextView.text = UIHelper.getResString(R.string.v2_de_multi_sensor)
                iconImageView.setVisibility(View.GONE)
            }

            return groupItemView
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            val deviceSid = mGroupData[groupPosition].sid
            val childItems = mChildData[deviceSid]
            // Groups without an mChildData entry have no children.
            return childItems?.size ?: 0
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            val deviceSid = mGroupData[groupPosition].sid
            val childItems = mChildData[deviceSid]
            // The list calls this only for positions below getChildrenCount, so the entry exists
            // here.
            return childItems!![childPosition]
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
            var childItemView = convertView
            if (childItemView == null) {
                val layoutInflater = LayoutInflater.from(this@DeviceListFragment.context)
                childItemView = layoutInflater.inflate(R.layout.device_list_row_add_device_child, parent, false)
            }

            val childItem = getChild(groupPosition, childPosition) as Device
            val iconImageView = childItemView!!.findViewById(R.id.device_image_view) as ImageView
            iconImageView.setImageResource(getDeviceIconResId(childItem.type))
            val typeTextView = childItemView.findViewById<View>(R.id.device_type_text_view) as TextView
            typeTextView.text = UIHelper.mapTypeToReadableTypeNameByType(childItem.type)
            return childItemView
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getGroupCount(): Int {
            return mGroupData.size
        }

        private fun getDeviceIconResId(type: String): Int {
            return UIHelper.mapDeviceTypeToDeviceIconResourceID(type)
        }

        /**
         * For a multi-sensor group, this returns every sid in its child list, and that list
         * includes the group's own device. For example, a selected group A1234567 with children
         * [A1234567, A1234568] yields both sids. A plain group yields only its own sid.
         */
        fun getSelectionSids(): ArrayList<String> {
            val sids = arrayListOf<String>()
            if (mCurrentSelectionIndex >= 0) {
                val groupItem = getGroup(mCurrentSelectionIndex) as Device
                if (mChildData.containsKey(groupItem.sid)) {
                    val childItems = mChildData[groupItem.sid]
                    childItems?.forEach {
                        sids.add(it.sid)
                    }
                }else{
                    sids.add(groupItem.sid)
                }
            }
            return sids
        }

    }

    /**
     * Runs a repeating task on a java.util.Timer background thread, so listener callbacks do not
     * run on the UI thread. A timeout of 0 or less disables the timeout check.
     */
    internal class TimerManager(val timeout: Long = 0){
        private val mTimer = Timer()
        private var mCount = 0
        internal var mOnTimerManagerListener : OnTimerManagerListener? = null

        interface OnTimerManagerListener {
            fun onSchedule()
            fun onTimeout()
        }

        /**
         * The first run happens at once. Each run adds one period to the elapsed count. Once count
         * × period exceeds timeout, onTimeout fires instead of onSchedule, and it fires again on
         * every later run until stop is called.
         */
        fun start(period: Long) {
            mTimer.schedule(object : TimerTask() {
                override fun run() {
                    if (timeout > 0) {
                        mCount++

                        val cost = mCount * period
                        if (cost > timeout) {
                            mOnTimerManagerListener?.onTimeout()
                            return
                        }
                    }
                    mOnTimerManagerListener?.onSchedule()
                }
            }, 0, period)
        }

        /**
         * A cancelled Timer accepts no new tasks, so calling start again on this instance after
         * stop throws IllegalStateException.
         */
        fun stop() {
            mTimer.cancel()
            mCount = 0
        }

        fun setOnTimerManagerListener(listener: OnTimerManagerListener) {
            mOnTimerManagerListener = listener
        }
    }

    /**
     * All fields are kept as the strings the server sent. Equality over all five fields is what
     * removeAll in sortData relies on.
     */
    data class Device(val id: String, val sid: String, val rssi: String, val type: String, val mac: String)

    private fun startLearning(isActivated: Boolean) {
        val command = HomePortalCommands.POST_PANEL_LEARNING
        val params = JSONObject()
        /**
         * Sends mode "start" when activated and mode "stop" otherwise.
         */
        if (isActivated) {
            params.put("mode", "start")
        }else if (!isActivated){
            params.put("mode", "stop")
        }
        sendRESTCommand(command,
            GlobalInfo.sToken,
            params,
            DeviceListFragmentStartLearningClosure(this, isActivated, this, false),
            ErrorListener(false,command), false, null)
    }

    internal fun getLearningDeviceList(isFirstTime:Boolean) {
        val command = HomePortalCommands.GET_PANEL_LEARNING
        val params = JSONObject()
        // The refresh flag is sent only on the first poll.
        if (isFirstTime){
            params.put("refresh_flag", "1")
        }
        sendRESTCommand(command,
            GlobalInfo.sToken,
            params,
            object : VolleyResponseListener(this@DeviceListFragment, false) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    val result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    // Rows are added, regrouped and shown only when the response passes the server
                    // check.
                    if (result) {
                        if (responseJsonObject.has("data")) {
                            val deviceList = responseJsonObject.getJSONArray("data")
                            (0 until deviceList.length()).forEach {
                                val deviceJSONObject = deviceList.getJSONObject(it)
                                // After a regroup, child devices are no longer in mGroupData, so a
                                // later poll adds them back and sortData rebuilds the same groups.
                                // For example, with groups [A1234567] and children {A1234567:
                                // [A1234567, A1234568]}, a response holding both sids adds
                                // A1234568 again and sorts back to the same result.
                                addDevice(deviceJSONObject)
                            }
                            sortData()
                        }
                        // The list is refreshed even when the response has no "data".
                        mAdapter.notifyDataSetChanged()
                        expandAllGroup()
                    }
                }
            },
            ErrorListener(false,command), false, null)
    }

    private fun addDeviceToPanel(sids :ArrayList<String>){
        // Uses its own Volley queue rather than sendRESTCommand.
        val requestQueue = Volley.newRequestQueue(context)
        val command = HomePortalCommands.PANEL_DEVICE
        val url = UIHelper.getResString(R.string.base_url) + command
        val params = JSONObject()
        val devices = JSONArray()
        sids.forEach {
           devices.put(it)
        }
        // The body is {"device_sids": [...]}, one entry per selected sid.
        params.put("device_sids", devices)
        val jsonObjectRequest = DeviceListFragmentAddDeviceToPanelJsonObjectRequestClosure(this, url, params, sids, 1, url, params,
                Response.Listener<JSONObject>
                { response ->
                    clearCommandSentDialog()
                    if (response != null && response.has("code")) {
                        val code = response.getString("code")
                        // Only code "000" with result "true" moves on to doPutPanelDevice. "000"
                        // with any other result does nothing, and any other code shows the
                        // server's message.
                        when (code) {
                            "000" -> {
                                if (response.has("result")) {
                                    val result = response.getString("result")
                                    if (result == "true") {
                                        doPutPanelDevice(sids)
                                    }
                                }
                            }

                            else -> {
                                val message = response.getString("message")
                                UIHelper.showToast(message)
                            }
                        }
                    }

                }, ErrorListener(false, HomePortalCommands.POST_PANEL_DEVICE))
        // Waits 30000 ms per attempt, with Volley's default retry count and backoff.
        jsonObjectRequest.setRetryPolicy(
                DefaultRetryPolicy(
                        30000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // The dialog is shown before the request is queued, and it is cleared by the response
        // listener or ErrorListener.
        showCommandSentDialog()
        requestQueue.add(jsonObjectRequest)
    }

    private fun doPutPanelDevice(sids : ArrayList<String>) {
        // Sends an empty JSON body. The sids go only to the success handler.
        val command = HomePortalCommands.PANEL_DEVICE_PUT
        val params = JSONObject()
        showCommandSentDialog()
        sendRESTCommand(command,
            GlobalInfo.sToken,
            params,
            DeviceListFragmentDoPutPanelDeviceClosure(this, sids, this, false),
            ErrorListener(false,command), false, null)
    }

    private fun addDevice(deviceJSONObject: JSONObject){
        val sid = deviceJSONObject.getString("sid")
        // Devices already in mGroupData are skipped by sid. getString throws JSONException if any
        // of the five keys is missing.
        if (mGroupData.any { it.sid == sid }){
            //do nothing
        }else{
            val id = deviceJSONObject.getString("id")
            val rssi = deviceJSONObject.getString("rssi")
            val type = deviceJSONObject.getString("type")
            val mac = deviceJSONObject.getString("mac")
            mGroupData.add(Device(id, sid, rssi, type, mac))
        }
    }

    /**
     * Holds the group rows in list order, and the adapter indexes it by position.
     */
    private val mGroupData : ArrayList<Device> = arrayListOf()
    /**
     * Maps a group's sid to every device sharing its 7-character prefix, including the group
     * device itself.
     */
    private val mChildData : HashMap<String, List<Device>> = hashMapOf()

    // Devices sharing the first 7 sid characters are grouped under the first of them
    private fun sortData() {
        // Works on a copy, so mGroupData is replaced only after grouping is finished. A sid
        // shorter than 7 characters is used whole as its own prefix.
        val allDevices = ArrayList(mGroupData)
        val sameDevices = HashMap<String, List<Device>>()

        allDevices.forEach { device ->
            val sid = device.sid.take(7)
            // For example, with sids [A1234567, B0000001, A1234568], prefix "A123456" matches the
            // first and third. The key is A1234567, the earlier one in list order. B0000001
            // matches only itself, so it gets no entry.
            val devices = allDevices.filter { it.sid.startsWith(sid) }
            val first = allDevices.first { it.sid.startsWith(sid) }
            if (devices.size > 1) {
                if (!sameDevices.containsKey(first.sid)) {
                    sameDevices[first.sid] = devices
                }
            }
        }

        val removeDevices = arrayListOf<Device>()
        // Every device that shares a key's prefix but is not the key device is dropped from the
        // group rows. In the example above, this leaves rows [A1234567, B0000001].
        allDevices.forEach { device ->
            sameDevices.forEach { (sid, _) ->
                if (device.sid.startsWith(sid.take(7)) && device.sid != sid) {
                    removeDevices.add(device)
                }
            }
        }

        // Removal matches on full data-class equality, not only on sid.
        allDevices.removeAll(removeDevices)
        mGroupData.clear()
        mGroupData.addAll(allDevices)

        mChildData.clear()
        mChildData.putAll(sameDevices)
    }

    /**
     * Joins the sids with commas, so ["a", "b"] becomes "a,b". The list must not be empty, because
     * with no comma lastIndexOf returns -1 and deleteCharAt throws.
     */
    internal fun createDeviceInfos(sids: ArrayList<String>) {
        val command = HomePortalCommands.PANEL_DEVICE_STATUS
        val deviceSids = StringBuilder()
        sids.forEach {
            deviceSids.append(it + ",")
        }
        deviceSids.deleteCharAt(deviceSids.lastIndexOf(","))
        val params = JSONObject()
        params.put("deviceId", deviceSids.toString())

        showCommandSentDialog()
        sendRESTCommand(command,
                GlobalInfo.sToken,
                params,
                object : VolleyResponseListener(this@DeviceListFragment, false) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // The dialog is cleared whether or not the server check passes.
                        val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                        clearCommandSentDialog()
                        if (result) {
                            if (responseJsonObject.has("data")) {
                                val data = responseJsonObject.getJSONArray("data")
                                mDeviceInfos = arrayListOf<EditDeviceFragment.DeviceInfo>()
                                (0 until data.length()).forEach {
                                    val item = data.getJSONObject(it)
                                    val sid = item.getString("device_id")
                                    val type = item.getString("type")
                                    val area = item.getString("area")
                                    val zone = item.getString("no")
                                    val name = item.getString("name")

                                    val deviceInfo = EditDeviceFragment.DeviceInfo(sid, type, area, zone,
                                            name)
                                    mDeviceInfos.add(deviceInfo)
                                }
                                // The confirm dialog opens only after mDeviceInfos is fully
                                // rebuilt, and only when the response has "data".
                                mConfirmDialog.show()
                            }
                        }
                    }
                }, ErrorListener(false, command), false, null)
    }
    /**
     * Created on first access by a delegate object that is given this fragment. The three fields
     * below are created the same way.
     */
    private val mConfirmDialog by lazy(DeviceListFragmentMConfirmDialogClosure2(this))

    internal val mUpdateTimer by lazy(DeviceListFragmentMUpdateTimerClosure2(this))
    internal val mTimeoutDialog by lazy(DeviceListFragmentMTimeoutDialogClosure2(this))
    internal val mRefreshAnimationTimer by lazy(DeviceListFragmentMRefreshAnimationTimerClosure2(this))
}
