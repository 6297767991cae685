/*
 * Receives the server's reply to a group rename request. A reply that fails the command check gets
 * the helper's error toast. A successful reply makes GroupsCenter fetch the groups again for the
 * GroupListFragment, provided it has a listener to receive them.
 */
package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.GroupsCenter

import org.json.JSONObject

internal class GroupListFragmentShowRenameGroupNameDialogClosure1x6(
    private val clickListener: GroupListFragmentShowRenameGroupNameDialogClosure,
    private val showProgressDialog: Boolean,
    sourceFragment: CommandFragment,
    showCommandExecuteProgressDialog: Boolean
) : VolleyResponseListener(sourceFragment, showCommandExecuteProgressDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // This check also shows the server error toast when it fails, so the early return needs no
        // message of its own.
        val isSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        if (!isSuccess) {
            return
        }

        val fragment = referencedFragment as GroupListFragment
        // The update is only requested when the fragment holds a GroupsCenter listener.
        if (fragment.mGroupsCenterListener != null) {
            GroupsCenter.getInstace().requestDataUpdate(null, fragment, fragment.mGroupsCenterListener!!, false)
        }
    }
}
