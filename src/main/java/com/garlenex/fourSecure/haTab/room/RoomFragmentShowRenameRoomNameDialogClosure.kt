/*
 * Runs when the rename dialog's button is pressed for one Room. It validates the new name, rejects
 * it only when a different room already has it, and then PUTs the room id and new name. Validation
 * failures, the duplicate alert and JSON building work as in the create flow. The request uses
 * RenameRoomNameResponseListener and RenameRoomNameErrorListener, so a successful reply refreshes
 * the rooms list.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.EditText

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.Room
import com.garlenex.fourSecure.models.RoomsCenter

import org.json.JSONException
import org.json.JSONObject

internal class RoomFragmentShowRenameRoomNameDialogClosure(
    private val fragment: RoomFragment,
    private val roomNameEditText: EditText,
    private val room: Room
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // Only these five ValidationException subtypes are caught. Each one logs and toasts its
        // message, if there is one, and stops before any lookup or request.
        try {
            roomNameEditText.text.toString().validated(ValidatorType.normal)
        } catch (e: ValidationException.IsEmptyException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            e.message?.let { UIHelper.showToast(it) }
            return
        } catch (e: ValidationException.LengthLimitException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            e.message?.let { UIHelper.showToast(it) }
            return
        } catch (e: ValidationException.InvalidFormatException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            e.message?.let { UIHelper.showToast(it) }
            return
        } catch (e: ValidationException.ContainsSpecialCharException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            e.message?.let { UIHelper.showToast(it) }
            return
        } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            e.message?.let { UIHelper.showToast(it) }
            return
        }

        // check name exist
        val tempRoom = RoomsCenter.getInstace().getRoomsByName(roomNameEditText.text.toString())
        // Matching by id lets a room keep its own name. For example, renaming room 5 to its
        // current name finds room 5 itself, the ids are equal, and the PUT goes ahead. A name
        // found on room 7 shows the alert instead.
        if (tempRoom != null && tempRoom.mId != room.mId) {
            val alertDialog = AlertDialog.Builder(fragment.context)
            alertDialog.setTitle("")
            alertDialog.setMessage(R.string.v2_mg_name_exists_try_another)
            val alert = alertDialog.create()
            // The alert is tracked in mDialogs before showing, just as in the create flow.
            fragment.mDialogs.add(alert)
            alert.show()
            alert.setCancelable(true)
            alert.setCanceledOnTouchOutside(true)

            return
        }

        // The same true value fills both boolean parameters of each listener.
        val showProgressDialog = true
        val jsonObject = JSONObject()
        try {
            // The id comes from the Room given at construction, not from the name lookup. A
            // JSONException on either put is only logged.
            jsonObject.put("room_id", room.mId)
            jsonObject.put("room_name", roomNameEditText.text.toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // A PUT is sent with the session token. The error listener receives the PUT command name.
        fragment.sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA_PUT, GlobalInfo.sToken, jsonObject,
                RenameRoomNameResponseListener(this, showProgressDialog, fragment, showProgressDialog),
                RenameRoomNameErrorListener(this, showProgressDialog, fragment, showProgressDialog, HomePortalCommands.ROOM_ROOM_DATA_PUT),
                true, null)
    }
}
