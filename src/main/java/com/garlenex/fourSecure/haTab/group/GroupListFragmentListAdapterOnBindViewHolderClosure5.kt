/*
 * Click handler that sends the Off data for a dimmer or hue group. The group's type selects the
 * POST command, and the JSON body holds the group id and switch "0". The request goes out with
 * GlobalInfo.sToken through the fragment's sendRESTCommand. The response callback only checks for
 * server errors, and the error callback adds nothing of its own.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Group
import org.json.JSONException
import org.json.JSONObject

internal class GroupListFragmentListAdapterOnBindViewHolderClosure5 constructor(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener {

    override fun onClick(view: View?) {
        val groupID = group.mId
        val params = JSONObject()
        var command = ""
        var fragment = adapter.fragment
        // Load the Off data with the type
        when (group.mType) {
            "dimmer" -> {
                try {
                    params.put("tagGroup_id", groupID)
                    // Both branches fill the same keys, so only the command differs.
                    params.put("switch", "0")
                } catch (e: JSONException) {
                    // A failed put is logged, and the request is still sent.
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_DIMMER_POST
            }
            "hue" -> {
                try {
                    params.put("tagGroup_id", groupID)
                    params.put("switch", "0")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
                command = HomePortalCommands.GROUP_GROUP_HUE_POST
            }
            else -> {
            }
        }


        // Both listeners get true as their second argument, and the error listener is tagged with
        // the command.
        fragment.sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(fragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            }
        }, object : VolleyErrorListener(fragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }
        }, true, null)
    }
}
