/*
 * Chains three requests for one device on one CommandFragment. It refreshes the rooms, posts the
 * chosen room, then refreshes device status, and that last refresh's result goes to the caller's
 * listener. The rooms listener is kept in the companion's sPendingRoomsListener so that something
 * holds it strongly until its callback runs, and it is cleared then. Every failure along the chain
 * ends in the caller's onDataUpdatedFailed. Cancelling the room dialog, or a fragment that is no
 * longer attached, ends the chain with no callback at all.
 */
package com.garlenex.fourSecure.models

import android.support.v7.app.AlertDialog

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper

import org.json.JSONException
import org.json.JSONObject

/**
 * lets the user put one device into another room:
 * reloads the rooms (ROOM_ROOM_DATA), shows them in a list dialog, posts the choice (ROOM_ROOM_DEVICES_POST)
 * and reloads the device status, then informs the listener.
 */
class RoomManager(private val mFragment: CommandFragment, private val mDevice: Device) {

    fun showChangeRoomDialog(listener: DataCenter.OnDataCenterUpdatedListener) {
        // RoomsCenter keeps its listener weakly; keep this one until the rooms arrive
        val roomsListener = RoomsUpdatedListener(this, listener)
        // Only one listener is parked at a time. A second call before the first reply replaces it,
        // and the first loses this strong reference.
        sPendingRoomsListener = roomsListener
        // true shows the waiting window while the rooms load.
        RoomsCenter.getInstace().requestDataUpdate(null, mFragment, roomsListener, true)
    }

    private fun showRoomListDialog(listener: DataCenter.OnDataCenterUpdatedListener) {
        // requireContext would throw on a detached fragment. Returning here leaves the caller
        // without any callback.
        if (!mFragment.isAdded) return

        // Leaves out the device's current room. For example, with rooms 1, 2 and 3 and the device
        // in room 2, the dialog lists rooms 1 and 3. The click index then picks from this filtered
        // list, not from RoomsCenter's list.
        val rooms = RoomsCenter.getInstace().rooms.filter { it.mId != mDevice.roomID }
        val names = rooms.map { it.mName }.toTypedArray()

        val builder = AlertDialog.Builder(mFragment.requireContext())
        builder.setTitle(R.string.v2_hd_room)
        builder.setItems(names) { dialog, which ->
            dialog.dismiss()
            doAddDeviceToRoom(rooms[which], listener)
        }
        val dialog = builder.create()
        // Back or an outside touch closes the dialog silently. No listener is told.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mFragment.mDialogs.add(dialog)
        dialog.show()
    }

    private fun doAddDeviceToRoom(room: Room, listener: DataCenter.OnDataCenterUpdatedListener) {
        val params = JSONObject()
        try {
            // If put fails, the error is only logged and the request is still sent with whatever
            // keys were added.
            params.put("room_id", room.mId)
            params.put("device_id", mDevice.sid)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // The waiting window is shown during the post.
        mFragment.sendRESTCommand(HomePortalCommands.ROOM_ROOM_DEVICES_POST, GlobalInfo.sToken, params,
                AddDeviceResponseListener(mFragment, true, listener),
                AddDeviceErrorListener(mFragment, true, listener, HomePortalCommands.ROOM_ROOM_DEVICES_POST),
                true, null)
    }

    private class RoomsUpdatedListener(private val mRoomManager: RoomManager,
                                       private val mListener: DataCenter.OnDataCenterUpdatedListener) : DataCenter.OnDataCenterUpdatedListener {

        override fun onDataUpdatedSuccessful() {
            // Released before the dialog is shown, so the parked reference is cleared even when
            // showRoomListDialog returns early.
            release()
            mRoomManager.showRoomListDialog(mListener)
        }

        override fun onDataUpdatedSuccessfulForControl() {
        }

        override fun onDataUpdatedFailed() {
            release()
            mListener.onDataUpdatedFailed()
        }

        private fun release() {
            // Identity check, so a late reply to an older call does not clear a listener parked by
            // a newer call.
            if (sPendingRoomsListener === this) {
                sPendingRoomsListener = null
            }
        }
    }

    private class AddDeviceResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                            private val mListener: DataCenter.OnDataCenterUpdatedListener) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val isSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (isSuccess) {
                // After a successful move, the device list is reloaded without a waiting window.
                // The caller's listener receives that reload's result, so it hears success only
                // after device data has been refreshed.
                DevicesCenter.getInstace().requestDataUpdate(null, referencedFragment, mListener, false)
            } else {
                mListener.onDataUpdatedFailed()
            }
        }
    }

    private class AddDeviceErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                         private val mListener: DataCenter.OnDataCenterUpdatedListener,
                                         mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // A network error on the post skips the device refresh.
            mListener.onDataUpdatedFailed()
        }
    }

    companion object {
        /**
         * Static, so it outlives any one RoomManager.
         */
        private var sPendingRoomsListener: DataCenter.OnDataCenterUpdatedListener? = null
    }
}
