/*
 * Holds one process-wide list of groups that is refreshed from the server and filtered by type for
 * callers. requestDataUpdate sends the group-data REST command through the given fragment. The
 * response listener checks the reply, parses its "data" array into the singleton's list and then
 * tells the caller's listener whether the update succeeded; the error listener reports failure.
 * The type lists and getGroupByID read whatever the last parse left in groups, so they return
 * nothing until a refresh completes. invalidateInstance empties the list and drops the singleton,
 * so the next getInstace builds a fresh one.
 */
package com.garlenex.fourSecure.models

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GroupsCenter private constructor() : DataCenter.DataService {

    val groups = ArrayList<Group>()

    /**
     * Objects already obtained from getInstace keep existing but are now empty; only later
     * getInstace calls return a new instance.
     */
    override fun invalidateInstance() {
        groups.clear()
        sGroupsCenter = null
    }

    /**
     * Matches mType exactly and case-sensitively, so a group typed "Switch" is left out. The
     * returned list is new but holds the same Group objects as groups, in the same order; the
     * other type filters below work the same way.
     */
    fun getSwitchList(): ArrayList<Group> {
        val switchgroups = ArrayList<Group>()

        for (group in groups) {
            if (group.mType.equals("switch")) {
                switchgroups.add(group)
            }
        }

        return switchgroups
    }

    fun getDimmerList(): ArrayList<Group> {
        val dimmergroups = ArrayList<Group>()

        for (group in groups) {
            if (group.mType.equals("dimmer")) {
                dimmergroups.add(group)
            }
        }

        return dimmergroups
    }

    fun getHueList(): ArrayList<Group> {
        val hueGroups = ArrayList<Group>()

        for (group in groups) {
            if (group.mType.equals("hue")) {
                hueGroups.add(group)
            }
        }

        return hueGroups
    }

    fun getShutterList(): ArrayList<Group> {
        val shutterGroups = ArrayList<Group>()

        for (group in groups) {
            if (group.mType.equals("shutter")) {
                shutterGroups.add(group)
            }
        }

        return shutterGroups
    }

    fun getRadiatorList(): ArrayList<Group> {
        val radiatorGroups = ArrayList<Group>()

        for (group in groups) {
            if (group.mType.equals("radiator")) {
                radiatorGroups.add(group)
            }
        }

        return radiatorGroups
    }

    fun getThermostaList(): ArrayList<Group> {
        val thermostatGroups = ArrayList<Group>()

        for (group in groups) {
            if (group.mType.equals("thermostat")) {
                thermostatGroups.add(group)
            }
        }

        return thermostatGroups
    }

    /**
     * A null p becomes an empty JSONObject. The listener is held only weakly, so the caller must
     * keep it alive or the result arrives with no one to notify.
     */
    override fun requestDataUpdate(p: JSONObject?, fragment: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow : Boolean) {
        var params = p
        if (params == null) {
            params = JSONObject()
        }

        val listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener> = WeakReference(listener)
        fragment.sendRESTCommand(
            HomePortalCommands.GROUP_GROUP_DATA,
            GlobalInfo.sToken,
            params,
            GroupDataResponseListener(fragment, showWaitingWindow, listenerWeakReference),
            GroupDataErrorListener(fragment, showWaitingWindow, listenerWeakReference, HomePortalCommands.GROUP_GROUP_DATA),
            showWaitingWindow,
            null
        )
    }

    private class GroupDataResponseListener(outerclass : CommandFragment, mShowProgressDialog : Boolean,
                                                private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {

        /**
         * Parses into the instance getInstace returns when the reply arrives, which is a new,
         * empty one if invalidateInstance ran in between. A server-reported error and a parse
         * failure both end in onDataUpdatedFailed.
         */
        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val listener: DataCenter.OnDataCenterUpdatedListener? = mListenerWeakReference.get()
            if (result) {
                if ( getInstace().parseGetGroupsResponse(responseJsonObject) ) {
                    if (listener != null)
                        listener.onDataUpdatedSuccessful()
                } else {
                    if (listener != null)
                        listener.onDataUpdatedFailed()
                }
            } else {
                if (listener != null)
                    listener.onDataUpdatedFailed()
            }
        }
    }

    private class GroupDataErrorListener(outerclass : CommandFragment, mShowProgressDialog : Boolean, private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>, mCommandName:String)
        : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val ls: DataCenter.OnDataCenterUpdatedListener? = mListenerWeakReference.get()
            ls?.onDataUpdatedFailed()
        }
    }

    /**
     * A JSONException while reading "data" returns false before groups is touched. After that the
     * list is cleared first, so an error on element i returns false with only elements 0 to i-1
     * kept.
     */
    private fun parseGetGroupsResponse(jsonObject: JSONObject): Boolean {
        var jsonArray: JSONArray? = null

        try {
            jsonArray = jsonObject.getJSONArray("data")
            if (jsonArray == null)
                return false
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        groups.clear()
        // For an empty array the range 0..-1 has no steps, so groups stays empty and the result is
        // true; for three elements i runs 0, 1, 2.
        for (i in 0..jsonArray.length()-1) {
            try {
                val jo = jsonArray.getJSONObject(i)
                if (jo != null) {
                    // Each element needs all three string fields; a missing one throws and ends
                    // the whole parse as a failure.
                    val id = jo.getString("tagGroup_id")
                    val name = jo.getString("name")
                    val type = jo.getString("type")
                    val group = Group(id, name, type)
                    groups.add(group)
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
                return false
            }
        }

        LogUtils.d("climax.4secure", "parseGetRoomsResponse " + groups.size + " groups")
        return true
    }

    /**
     * A linear scan returns the first group whose mId equals group_id, or null when none does.
     */
    fun getGroupByID(group_id: String): Group? {
        for (group in groups) {
            if (group.mId.equals(group_id))
                return group
        }
        return null
    }

    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {

    }

    companion object {
        private var sGroupsCenter: GroupsCenter? = null
        val instace: GroupsCenter @JvmName("instace") get() = getInstace()
        /**
         * Synchronized so that two threads calling at once cannot each create an instance.
         */
        @Synchronized
        fun getInstace(): GroupsCenter {
            if (sGroupsCenter == null) {
                sGroupsCenter = GroupsCenter()
            }
            return sGroupsCenter as GroupsCenter
        }
    }
}
