/*
 * Builds a group light command from the fragment's cached tag data. Dimmer groups send a level,
 * and hue groups send a level plus either hue and saturation or a ctemp field. The chosen command
 * string is kept in one reference, so the same value feeds both sendRESTCommand and the error
 * listener. On success, only the shared response check runs.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Group
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference

/**
 * Sends the group's dimmer or hue tag settings to the server.
 */
internal class GroupListFragmentListAdapterOnBindViewHolderClosure6(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener {

    override fun onClick(v: View) {
        val groupID = group.mId
        val params = JSONObject()
        // Starts empty and is filled by the when below; only the "dimmer" and "hue" types set a
        // command.
        val command = AtomicReference<String?>("")
        val fragment = adapter.fragment
        // Must be non-null for dimmer and hue groups, since both branches dereference it with !!.
        val tagData = fragment.getTagData(group)
        when (group.mType) {
            "dimmer" -> {
                try {
                    params.put("tagGroup_id", groupID)
                    params.put("switch", 1.toString())
                    // The stored dimmer value is scaled by ten, so a dimmer of 7 sends level "70".
                    params.put("level", (tagData!!.dimmer.toInt() * 10).toString())
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command.set(HomePortalCommands.GROUP_GROUP_DIMMER_POST)
            }

            "hue" -> {
                try {
                    params.put("tagGroup_id", groupID)
                    params.put("switch", 1.toString())
                    params.put("level", (tagData!!.hue_bright.toInt() * 10).toString())

                    // The "ctemp" marker in hue_hue switches the payload: hue_sat is then sent as
                    // ctemp, and no hue or saturation is sent. For example, hue_hue "120" sends
                    // both hue "120" and saturation.
                    if (tagData.hue_hue != "ctemp") {
                        params.put("saturation", tagData.hue_sat)
                        params.put("hue", tagData.hue_hue)
                    } else {
                        params.put("ctemp", tagData.hue_sat)
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command.set(HomePortalCommands.GROUP_GROUP_HUE_POST)
            }
        }

        fragment.sendRESTCommand(
            command.get()!!,
            GlobalInfo.sToken,
            params,
            object : VolleyResponseListener(fragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                }
            },
            GroupListFragmentListAdapterOnBindViewHolderClosure6x2(this, command, fragment, true, command.get()!!),
            true, null
        )
    }
}
