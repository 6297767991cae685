/*
 * Handles the server's reply to a rename-room PUT. After the response check passes, it asks
 * RoomsCenter to refresh room data, but only if the RoomFragment has a rooms-center listener.
 * Unlike the create flow, it reads nothing from the reply body.
 */
package com.garlenex.fourSecure.haTab.room

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.RoomsCenter

import org.json.JSONObject

class RenameRoomNameResponseListener internal constructor(
    private val clickListener: RoomFragmentShowRenameRoomNameDialogClosure,
    private val showProgressDialog: Boolean,
    sourceFragment: CommandFragment,
    showCommandExecuteProgressDialog: Boolean
) : VolleyResponseListener(sourceFragment, showCommandExecuteProgressDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val isSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        if (!isSuccess) {
            return
        }

        // The cast comes after the check, so a failed reply returns before the cast can throw.
        val fragment = referencedFragment as RoomFragment
        if (fragment.mRoomsCenterListener != null) {
            RoomsCenter.getInstace().requestDataUpdate(null, fragment, fragment.mRoomsCenterListener!!, false)
        }
    }
}
