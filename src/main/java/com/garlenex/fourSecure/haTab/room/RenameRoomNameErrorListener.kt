/*
 * Handles a failed rename-room PUT sent from the rename dialog. onErrorExecute is empty, so the
 * only handling is whatever VolleyErrorListener does with the values passed to it.
 */
package com.garlenex.fourSecure.haTab.room

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

class RenameRoomNameErrorListener internal constructor(
    private val clickListener: RoomFragmentShowRenameRoomNameDialogClosure,
    private val showProgressDialog: Boolean,
    referedFragment: CommandFragment,
    showCommandExecuteProgressDialog: Boolean,
    command: String
) : VolleyErrorListener(referedFragment, showCommandExecuteProgressDialog, command) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
