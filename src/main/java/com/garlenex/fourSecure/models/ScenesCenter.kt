/*
 * Lazily created singleton holding the scene list, which requestDataUpdate refreshes with
 * HA_SCENES through a CommandFragment. The response listener checks the server result, then has
 * the current singleton parse "data". Parsing builds a temporary list and swaps it into scenes
 * only when every record parses, so one bad record leaves the previous list intact and reports
 * failure. The caller's listener is held weakly and hears only success or failure. isListFull
 * compares the count with the flavor's sceneMaxCount, and invalidateInstance empties the list and
 * drops the singleton.
 */
package com.garlenex.fourSecure.models

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * scene list (HA_SCENES).
 * expected response, one record per scene with the keys of the single scene response (HA_SCENE):
 * {"result": true, "data": [{"id": "1", "name": "Party", "no": "01", "scene_type": "party", "action": "...", "cond": "..."}]}
 */
class ScenesCenter private constructor() : DataCenter.DataService {

    /**
     * The same list object is cleared and refilled in place, so a reference a caller holds sees
     * the new contents after each successful parse or invalidation.
     */
    val scenes = ArrayList<Scene>()

    /**
     * With a flavor maximum of 10, a list of 10 or more scenes counts as full.
     */
    val isListFull: Boolean
        get() = scenes.size >= FlavorFactory.getFlavorInstance().sceneMaxCount

    override fun invalidateInstance() {
        scenes.clear()
        // A reply still in flight after this is parsed into a new instance obtained through
        // getInstace.
        sScenesCenter = null
    }

    /**
     * @param sceneNo scene number; "1" also matches a scene numbered "01"
     */
    fun getSceneBySceneNo(sceneNo: String): Scene? {
        // An exact text match wins first. With scenes "1" and "01", asking for "1" returns the one
        // numbered "1".
        for (scene in scenes) {
            if (scene.mNo == sceneNo)
                return scene
        }
        // Non-numeric input with no exact match gives null. Otherwise numbers are compared, so "1"
        // matches "01" because both parse to 1, and the first such scene is returned.
        val number = sceneNo.toIntOrNull() ?: return null
        for (scene in scenes) {
            if (scene.mNo.toIntOrNull() == number)
                return scene
        }
        return null
    }

    override fun requestDataUpdate(p: JSONObject?, fragment: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow : Boolean) {
        var params = p
        if (params == null) {
            params = JSONObject()
        }

        // Weak, so the request does not keep the listener alive. A collected listener just misses
        // the result.
        val listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener> = WeakReference(listener)
        fragment.sendRESTCommand(
            HomePortalCommands.HA_SCENES,
            GlobalInfo.sToken,
            params,
            ScenesResponseListener(fragment, showWaitingWindow, listenerWeakReference),
            ScenesErrorListener(fragment, showWaitingWindow, listenerWeakReference, HomePortalCommands.HA_SCENES),
            showWaitingWindow,
            null
        )
    }

    private class ScenesResponseListener(outerclass : CommandFragment, mShowProgressDialog : Boolean,
                                         private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {

        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // The result is checked before parsing, so a server error keeps the old scenes and
            // reports failure.
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val listener: DataCenter.OnDataCenterUpdatedListener? = mListenerWeakReference.get()
            if (result) {
                if ( getInstace().parseGetScenesResponse(responseJsonObject) ) {
                    listener?.onDataUpdatedSuccessful()
                } else {
                    listener?.onDataUpdatedFailed()
                }
            } else {
                listener?.onDataUpdatedFailed()
            }
        }
    }

    private class ScenesErrorListener(outerclass : CommandFragment, mShowProgressDialog : Boolean, private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>, mCommandName:String)
        : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val ls: DataCenter.OnDataCenterUpdatedListener? = mListenerWeakReference.get()
            ls?.onDataUpdatedFailed()
        }
    }

    private fun parseGetScenesResponse(jsonObject: JSONObject): Boolean {
        var jsonArray: JSONArray? = null

        try {
            jsonArray = jsonObject.getJSONArray("data")
            if (jsonArray == null)
                return false
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        val parsed = ArrayList<Scene>()
        // An empty array makes this range empty, so the list is cleared and the parse succeeds
        // with 0 scenes.
        for (i in 0..jsonArray.length()-1) {
            try {
                val jo = jsonArray.getJSONObject(i)
                if (jo != null) {
                    // id, name and no are required: getString throws when one is missing, and that
                    // fails the whole parse. A numeric value is returned as its text. The other
                    // three fields default to "".
                    val scene = Scene(
                        jo.getString("id"),
                        jo.getString("name"),
                        jo.getString("no"),
                        jo.optString("scene_type", ""),
                        jo.optString("action", ""),
                        jo.optString("cond", ""))
                    parsed.add(scene)
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
                // Returning here skips the swap below, so the scenes already shown stay unchanged.
                return false
            }
        }

        // Swapped only after every record has parsed.
        scenes.clear()
        scenes.addAll(parsed)

        LogUtils.d("climax.4secure", "parseGetScenesResponse " + scenes.size + " scenes")
        return true
    }

    /**
     * No-op. Updates need the overload that takes a fragment.
     */
    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {

    }

    companion object {
        private var sScenesCenter: ScenesCenter? = null
        val instace: ScenesCenter @JvmName("instace") get() = getInstace()
        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstace(): ScenesCenter {
            if (sScenesCenter == null) {
                sScenesCenter = ScenesCenter()
            }
            return sScenesCenter as ScenesCenter
        }
    }
}
