/*
 * Builds a shutter command for the group at the fragment's current position and posts it to the
 * server. The level sent comes from the locally stored tag data for that group, scaled by ten. The
 * reply goes to a GroupListFragmentInitShutterControlMaskClosure4x1 listener and failures go to a
 * GroupListFragmentInitShutterControlMaskClosure4x2 listener.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the group's stored shutter level for the selected group.
 */
internal class GroupListFragmentInitShutterControlMaskClosure5(private val fragment: GroupListFragment) : View.OnClickListener {

    override fun onClick(v: View) {

        // fragment.mPosition must index into fragment.mGroups, or this throws before any request
        // is built.
        val group = fragment.mGroups[fragment.mPosition]
        val groupID = group.mId
        val params = JSONObject()
        val tagData = fragment.getTagData(group)
        try {
            params.put("tagGroup_id", groupID)
            params.put("switch", "1")
            // The stored shutter value must be an integer string, such as "5", which is sent as
            // level "50". toInt throws NumberFormatException on other text, and the JSONException
            // catch below does not handle it.
            params.put("level", (tagData.shutter.toInt() * 10).toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // The params are sent even if a put failed, so a missing key still reaches the server.
        fragment.sendRESTCommand(
            HomePortalCommands.GROUP_GROUP_SHUTTER_POST,
            GlobalInfo.sToken,
            params,
            GroupListFragmentInitShutterControlMaskClosure4x1(this, fragment, true),
            GroupListFragmentInitShutterControlMaskClosure4x2(this, fragment, true, HomePortalCommands.GROUP_GROUP_SHUTTER_POST),
            true, null
        )
    }
}
