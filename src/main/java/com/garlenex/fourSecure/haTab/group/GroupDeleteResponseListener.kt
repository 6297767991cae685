/*
 * Handles a successful group-delete reply. If the shared server check passes, it removes the
 * group's tag record from the fragment's local database. It then asks GroupsCenter to reload
 * groups through the fragment's listener, so the list can refresh.
 */
package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.GroupsCenter
import org.json.JSONObject

internal class GroupDeleteResponseListener(private val outer: GroupListFragmentListAdapterShowDeleteGroupDialogClosure, private val showProgressDialog: Boolean, fragment: CommandFragment, withProgress: Boolean) : VolleyResponseListener(fragment, withProgress) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        if (result) {
            //refresh group list
            val fragment = referencedFragment as GroupListFragment
            fragment.mTagDB.deleteTag(GlobalInfo.sMacID, GlobalInfo.sUserID, outer.group.mId)

            // Without a listener, the reload is skipped, but the local tag delete above still
            // happens.
            if (fragment.mGroupsCenterListener != null) {
                GroupsCenter.instace.requestDataUpdate(null, fragment, fragment.mGroupsCenterListener!!, false)
            }
        }
    }
}
