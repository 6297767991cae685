/*
 * Lets the user pick devices from DevicesCenter's nonRoomDevices and assign them to a room with
 * one REST call. The Room arrives through newInstance, and MultiDeviceListAdapter backs the list.
 * The add button joins the selected sids into the request body. When a response arrives, the
 * hosting activity closes, and cancel closes it without sending anything.
 */
package com.garlenex.fourSecure.haTab.room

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
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Room

import org.json.JSONException
import org.json.JSONObject

class RoomAddDeviceFragment : PollingCommandFragment()
{
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter : MultiDeviceListAdapter? = null
    private lateinit var mRoom : Room
    private var mAddButton: Button? = null
    private var mCancelButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // After the system recreates the fragment the field is empty, so the Room is restored from
        // the arguments bundle, and the field is only a fallback when that entry is missing.
        mRoom = arguments?.getSerializable("room") as? Room ?: mRoom
        val v = inflater.inflate(R.layout.fragment_room_add_device, container, false)
        mRecyclerView = v.findViewById(R.id.recycler_view)
        val nonRoomDevices = DevicesCenter.getInstace().nonRoomDevices
        this.mAdapter =  MultiDeviceListAdapter(nonRoomDevices, this)
        val layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.layoutManager = layoutManager
        mRecyclerView!!.adapter = mAdapter

        mCancelButton = v.findViewById(R.id.btn_cancel)
        mCancelButton!!.setOnClickListener({
            finishCurrentActivity()
        })

        mAddButton = v.findViewById(R.id.btn_add)
        mAddButton!!.setOnClickListener({
            val selectList = mAdapter!!.getSelectItems()
            val roomID = mRoom.mId
            val params = JSONObject()
            // Sids are joined with commas, so selected sids a, b and c give "a,b,c". With nothing
            // selected the string stays empty and is still sent.
            var devicesIDs : String = ""

            // build the device_id
            for(i in selectList.indices)
            {
                val device = selectList[i]
                if(i == 0)
                    devicesIDs = device.getSid()
                else
                    devicesIDs = devicesIDs + "," + device.getSid()
            }

            // building rest api
            try {
                params.put("room_id", roomID)
                params.put("device_id", devicesIDs)
            }catch (ex : JSONException){
                // A JSONException is only logged, and the request below still goes out with
                // whatever fields were already put.
                Helper.logExecptionStackTrace(ex)
            }
            // Both listeners are created with the progress dialog flag on. On a response the
            // server result is checked and the activity is finished.
            sendRESTCommand( HomePortalCommands.ROOM_ROOM_DEVICES_POST, GlobalInfo.sToken, params, ResponseListener(this, true),
            ErrorListener(this, true, HomePortalCommands.ROOM_ROOM_DEVICES_PUT), true, null)
        })

        return v
    }

    companion object {
        fun newInstance(room : Room):RoomAddDeviceFragment {
            val fragment = RoomAddDeviceFragment()
            fragment.mRoom = room
            // The Room is kept in the arguments as well as the field so onCreateView can recover
            // it after recreation.
            fragment.arguments = Bundle().apply { putSerializable("room", room) }
            return fragment
        }
    }
    private class ResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // A server error only raises a toast, and the activity is finished either way.
            checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            referencedFragment.finishCurrentActivity()
        }
    }

    private class ErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        /**
         * This override adds no handling of its own, so the screen stays open after a failed
         * request.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }
}
