/*
 * Lists the devices of one group with selectable rows; on Delete it sends a group-devices-delete
 * command carrying the group id and the chosen device sids. The group comes from the fragment
 * arguments, with the field set by newInstance as a fallback, and drives both the device lookup in
 * DevicesCenter and the request. The success listener checks the reply and closes the hosting
 * activity, while Cancel closes it without sending anything.
 */
package com.garlenex.fourSecure.haTab.group

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.room.MultiDeviceListAdapter
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import org.json.JSONException
import org.json.JSONObject

class GroupDeleteDeviceFragment : PollingCommandFragment() {
    private lateinit var mGroup : Group
    private var mRecyclerView : RecyclerView? = null
    private var mAdapter : MultiDeviceListAdapter? = null
    private var mCancelButton : Button? = null
    private var mDeleteButton : Button? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Arguments survive fragment re-creation while the field does not, so they are read first;
        // if neither holds a Group, reading the lateinit field throws.
        mGroup = arguments?.getSerializable("group") as? Group ?: mGroup
        val view = inflater.inflate(R.layout.fragment_room_delete_device, container, false)
        mRecyclerView = view.findViewById<View>(com.garlenex.homeportal.us.R.id.recycler_view) as RecyclerView
        val devices = DevicesCenter.getInstace().getDevicesByGroupID(mGroup.mId)
        // The Delete handler reads the user's choice back from this adapter through
        // getSelectItems.
        mAdapter = MultiDeviceListAdapter(devices, this)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        mCancelButton = view.findViewById(R.id.btn_cancel) as Button
        mCancelButton!!.setOnClickListener {
            finishCurrentActivity()
        }

        mDeleteButton = view.findViewById(R.id.btn_delete) as Button
        mDeleteButton!!.setOnClickListener { _->
            // Send the selected devices' ids, comma separated, to remove them from the group
            val selectList = mAdapter!!.getSelectItems()
            val groupID = mGroup.mId


            val params = JSONObject()
            var devicesIDs = ""
            // Joins sids with commas and no trailing separator, e.g. sids "7", "9", "12" give
            // "7,9,12"; with nothing selected the range 0..-1 is empty, so the string stays empty
            // and is still sent.
            for (i in 0..selectList.size - 1) {
                val device = selectList.get(i)
                if (i == 0) {
                    devicesIDs = device.sid
                } else {
                    devicesIDs = "${devicesIDs},${device.sid}"
                }
            }

            try {
                params.put("tagGroup_id", groupID)
                params.put("device_id", devicesIDs)

            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // Both listeners get this fragment as a constructor argument, since they are nested
            // classes and cannot reach the outer instance on their own.
            sendRESTCommand(HomePortalCommands.GROUP_GROUP_DEVICES_DELETE,
                    GlobalInfo.sToken,
                    params,
                    ResponseListener(this, true),
                    ErrorListener(this, true, HomePortalCommands.GROUP_GROUP_DEVICES_DELETE),
                    true, null)
        }
        return view
    }

    private class ResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
            VolleyResponseListener(outerclass, showProgressDialog) {

        /**
         * Runs the shared server-error check, which can show a toast, and then finishes the
         * activity whether or not the reply reported an error.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            referencedFragment.finishCurrentActivity()
        }
    }

    private class ErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) :
            VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }

    }

    companion object {
        fun newInstance(group: Group): GroupDeleteDeviceFragment {
            val instance = GroupDeleteDeviceFragment()
            // Sets the field as well as the arguments, so onCreateView still has a Group if the
            // arguments come back without one.
            instance.mGroup = group
            instance.arguments = Bundle().apply { putSerializable("group", group) }
            return instance
        }
    }
}
