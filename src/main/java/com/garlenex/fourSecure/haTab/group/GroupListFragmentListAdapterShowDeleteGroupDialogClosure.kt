/*
 * Confirm handler for the delete-group dialog. It posts the group's ID to the delete command with
 * progress enabled and passes itself to GroupDeleteResponseListener. That listener can then read
 * group.mId and clear the local tag record after the server confirms.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.DialogInterface
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Group
import org.json.JSONException
import org.json.JSONObject

/**
 * Deletes the group on the server once the delete dialog is confirmed.
 */
internal class GroupListFragmentListAdapterShowDeleteGroupDialogClosure(private val adapter: GroupListFragment.ListAdapter, val group: Group) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val params = JSONObject()
        try {
            params.put("tagGroup_id", group.mId)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // One flag feeds both the listeners' showProgressDialog field and their base-class
        // withProgress argument, keeping the two in step.
        val showProgressDialog = true

        adapter.fragment.sendRESTCommand(
            HomePortalCommands.GROUP_GROUP_DATA_DELETE,
            GlobalInfo.sToken,
            params,
            GroupDeleteResponseListener(this, showProgressDialog, adapter.fragment, showProgressDialog),
            GroupDeleteErrorListener(this, showProgressDialog, adapter.fragment, showProgressDialog, HomePortalCommands.GROUP_GROUP_DATA_DELETE),
            true, null
        )
    }
}
