/*
 * Lists the devices assigned to one room for multiple selection and sends a request that removes
 * the chosen devices from that room. newInstance stores the room both in a field and in the
 * arguments. onCreateView reads it back, takes that room's devices from DevicesCenter and binds
 * them to a MultiDeviceListAdapter. Cancel closes the hosting activity without sending anything.
 * Delete builds a JSON body from the selection and sends it with the global token, and the
 * response listener closes the activity.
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

class RoomDeleteDeviceFragment : PollingCommandFragment() {
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: MultiDeviceListAdapter
    private lateinit var mCancelButton: Button
    private lateinit var mDeleteButton: Button

    /**
     * Room whose devices are listed; its mId both selects the devices shown and is sent as
     * room_id.
     */
    private lateinit var mRoom: Room

    companion object {
        fun newInstance(room: Room): RoomDeleteDeviceFragment {
            val deviceDeleteFragment = RoomDeleteDeviceFragment()
            deviceDeleteFragment.mRoom = room
            // The argument copy lets onCreateView recover the room after the system recreates the
            // fragment, when the directly assigned field would be unset.
            deviceDeleteFragment.arguments = Bundle().apply { putSerializable("room", room) }
            return deviceDeleteFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Prefers the Room in the arguments and falls back to the field only when none is there,
        // so the fragment must come from newInstance because reading an unset lateinit field
        // throws.
        mRoom = arguments?.getSerializable("room") as? Room ?: mRoom
        val view = inflater.inflate(R.layout.fragment_room_delete_device, container, false)
        mRecyclerView = view.findViewById(com.garlenex.homeportal.us.R.id.recycler_view)
        val devicesInRoom = DevicesCenter.getInstace().getDevicesByRoomID(mRoom.mId)
        mAdapter = MultiDeviceListAdapter(devicesInRoom, this@RoomDeleteDeviceFragment)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter

        mCancelButton = view.findViewById(R.id.btn_cancel)
        mCancelButton.setOnClickListener { finishCurrentActivity() }

        mDeleteButton = view.findViewById(R.id.btn_delete)
        mDeleteButton.setOnClickListener {
            // Selected devices in adapter order; each one's sid becomes one indexed entry in the
            // request body.
            val sensorsToDelete = mAdapter.getSelectItems()
            val room_id = mRoom.mId
            val commandData = JSONObject()
            try {
                commandData.put("room_id", room_id)

                // With nothing selected, size 0 gives -1 and the loop is skipped, so the body
                // carries only room_id; with two selected devices it gets device_id[0] and
                // device_id[1].
                if (0 <= sensorsToDelete.size - 1) {
                    (0..sensorsToDelete.size - 1).forEach { i ->
                        val sensor = sensorsToDelete[i]
                        commandData.put(String.format("device_id[%d]", i), sensor.sid)
                    }
                }
            } catch (e: JSONException) {
                // A JSON failure is only logged, and the request below is still sent with whatever
                // keys were added before it.
                Helper.logExecptionStackTrace(e)
            }
            // Both listeners are passed true as shouldShowProgressDialog.
            sendRESTCommand(HomePortalCommands.ROOM_ROOM_DEVICES_DELETE, GlobalInfo.sToken, commandData,
                    RoomDeleteDeviceFragment.ResponseListener(this, true),
                    RoomDeleteDeviceFragment.ErrorListener(this, true, HomePortalCommands.ROOM_ROOM_DEVICES_PUT),
                    true, null)
        }
        return view
    }

    private class ResponseListener(outerclass: CommandFragment, shouldShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, shouldShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // The activity is finished after this check whether or not the server reported an
            // error, so a failure shows at most a toast.
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            referencedFragment.finishCurrentActivity()
        }
    }

    private class ErrorListener(outerclass: CommandFragment, shouldShowProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, shouldShowProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }
}
