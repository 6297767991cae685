/*
 * Handles the server's reply to a create-room POST. If the reply passes CommandFragment's response
 * check and the RoomFragment has a rooms-center listener, it asks RoomsCenter to refresh room
 * data. It then stores the new room's id and an added flag on the closure's fragment.
 */
package com.garlenex.fourSecure.haTab.room

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.RoomsCenter

import org.json.JSONObject

class EnterRoomNameResponseListener internal constructor(
    private val clickListener: RoomFragmentShowEnterRoomNameDialogClosure,
    private val showProgressDialog: Boolean,
    fragment: CommandFragment,
    showCommandExecuteProgressDialog: Boolean
) : VolleyResponseListener(fragment, showCommandExecuteProgressDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // This cast runs before the response check. It throws ClassCastException if the request
        // was sent from any fragment other than RoomFragment.
        val fragment = referencedFragment as RoomFragment

        val isSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        if (!isSuccess) {
            return
        }

        if (fragment.mRoomsCenterListener != null) {
            RoomsCenter.getInstace().requestDataUpdate(null, fragment, fragment.mRoomsCenterListener!!, false)

            // getJSONObject and getString throw JSONException if data or room_id is missing. By
            // then the refresh has already been requested.
            val jsonData = responseJsonObject.getJSONObject("data")
            clickListener.fragment.addRoomID = jsonData.getString("room_id")
            clickListener.fragment.bAddRoom = true
        }
    }
}
