/*
 * Lets the user pick devices from a list and posts the chosen ones to the server as members of a
 * group. newInstance puts the Group both in a field and in the arguments bundle. onCreateView
 * chooses a DevicesCenter list by the group's type and wires the RecyclerView and both buttons.
 * The Add button joins the selected sids into one string and sends them with the group id through
 * sendRESTCommand. On success the listener checks the response and closes the host activity.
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

class GroupAddDeviceFragment : PollingCommandFragment() {

    private lateinit var mGroup : Group
    private var mRecyclerView : RecyclerView? = null
    private var mAdapter : MultiDeviceListAdapter? = null

    private var mCancelButton : Button? = null
    private var mAddButton : Button? = null

    companion object {

        fun newInstance(group : Group): GroupAddDeviceFragment {

            val fragment = GroupAddDeviceFragment()

            // 传递的Group和Fragment绑定
            fragment.mGroup = group
            // The arguments bundle is kept when the system recreates the fragment, but the field
            // set above is not, so onCreateView reads the Group from here first.
            fragment.arguments = Bundle().apply { putSerializable("group", group) }

            return fragment

        }
    }
    /**
     * If mType is none of the six handled strings, mAdapter stays null and the list has no
     * adapter. A later Add click then throws at mAdapter!!.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Uses the bundle copy when it is present and is a Group. Otherwise it falls back to the
        // field, which throws if it was never set.
        mGroup = arguments?.getSerializable("group") as? Group ?: mGroup

        // 填充界面
        val v = inflater.inflate(R.layout.fragment_room_add_device, container, false)

        // 填充RecyclerView
        mRecyclerView = v.findViewById(com.garlenex.homeportal.us.R.id.recycler_view) as RecyclerView

        // 填充adapter
        when(mGroup.mType) {

            "dimmer" -> mAdapter = MultiDeviceListAdapter(DevicesCenter.getInstace().getGroup_Dimmers(mGroup.mId), this)
            "switch" -> mAdapter = MultiDeviceListAdapter(DevicesCenter.getInstace().getGroup_Switches(mGroup.mId), this)
            "radiator" -> mAdapter = MultiDeviceListAdapter(DevicesCenter.getInstace().getGroup_Radiators(mGroup.mId), this)
            "hue" -> mAdapter = MultiDeviceListAdapter(DevicesCenter.getInstace().getGroup_Hues(mGroup.mId), this)
            "thermostat"-> mAdapter =MultiDeviceListAdapter(DevicesCenter.getInstace().getGroup_Thermostats(mGroup.mId),this)
            "shutter" -> mAdapter = MultiDeviceListAdapter(DevicesCenter.getInstace().getGroup_Shutters(mGroup.mId), this)
        }
        // 填充Layout
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)

        // 设置RecycleView的Adapter
        mRecyclerView!!.adapter = mAdapter

        mCancelButton = v.findViewById(R.id.btn_cancel) as Button
        mCancelButton!!.setOnClickListener {

            // Closes the host activity without sending any request.
            finishCurrentActivity()

        }

        // 将选中的设备添加到群组
        mAddButton = v.findViewById(R.id.btn_add) as Button
        mAddButton!!.setOnClickListener {

            val selectList = mAdapter!!.getSelectItems()
            // Sent to the server as tagGroup_id.
            val groupID = mGroup.mId

            var param = JSONObject()

            var devicesIDs = ""
            // Builds a comma-separated list with no trailing comma: sids "a", "b" and "c" give
            // "a,b,c". An empty selection gives an empty range here, so an empty string is sent.
            for (i in 0..selectList.size-1) {

                val s = selectList[i]
                if (i == 0) {

                    devicesIDs = s.sid

                } else {

                    devicesIDs += ("," + s.sid)

                }
            }
            try {

                param.put("tagGroup_id", groupID)
                param.put("device_id", devicesIDs)

            } catch (e : JSONException) {

                // The exception is only logged, and the request below is still sent with whatever
                // fields were put.
                Helper.logExecptionStackTrace(e)

                }

            // Both listeners are bound to this fragment and show a progress dialog. The error
            // listener is also given the command name.
            sendRESTCommand(HomePortalCommands.GROUP_GROUP_DEVICES_POST, GlobalInfo.sToken, param, ResponseListener(this@GroupAddDeviceFragment, true), ErrorListener(this@GroupAddDeviceFragment, true, HomePortalCommands.GROUP_GROUP_DEVICES_POST), true, null)

        }
        return v
    }
    // 处理正常返回
    private class ResponseListener(outerclass : CommandFragment, showProgressDialog : Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            // The response is checked and a server error toast may be shown, but the activity is
            // closed in either case.
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            referencedFragment.finishCurrentActivity()
        }

    }

    // 处理错误返回
    private class ErrorListener(outerClass : CommandFragment, showProgressDialog : Boolean, commandName : String) : VolleyErrorListener(outerClass, showProgressDialog, commandName){

        /**
         * This override adds no handling of its own and, unlike the success path, does not call
         * finishCurrentActivity.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {


        }
    }
}
