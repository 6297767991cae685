/*
 * Keeps the app's rule list as a lazily created singleton and refreshes it from the server.
 * requestDataUpdate sends the rules REST command through the given fragment. On a reply that
 * passes the server check, the response listener has the current singleton rebuild rules from the
 * "data" array, then tells the weakly held listener whether parsing succeeded. Transport errors
 * and server-reported errors only report failure. invalidateInstance clears the list and drops the
 * singleton, so later getInstace calls build a new one.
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

class RulesCenter private constructor() : DataCenter.DataService {
    /**
     * Filled only by updateSceneFromJSONResponse; every entry is built with mEmptyRule false.
     */
    val rules: ArrayList<Rule> = ArrayList()

    override fun invalidateInstance() {
        rules.clear()
        sRulesCenter = null
    }

    /**
     * Rebuilds rules from the response's data array and returns true only when every record
     * parses; a missing or non-array data field returns false with the list unchanged.
     */
    private fun updateSceneFromJSONResponse(jsonObject: JSONObject): Boolean {
        val dataArray: JSONArray?
        try {
            dataArray = jsonObject.getJSONArray("data")
            if (dataArray == null) {
                return false
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        // Works on getInstace() rather than this; the listener also calls it on getInstace(), so
        // both name the same object. The list is cleared first, so a record failing midway leaves
        // only the earlier rules.
        getInstace().rules.clear()
        for (i in 0..dataArray.length() - 1) {
            try {
                val record = dataArray.getJSONObject(i)
                if (record != null) {
                    val name = record.getString("name")
                    val no = record.getString("no")
                    // getBoolean accepts a JSON boolean or the strings "true" and "false" in any
                    // case; anything else throws and aborts the whole parse.
                    val enable = record.getBoolean("enable")
                    val sceneType = record.getString("scene_type")
                    val action = record.getString("action")
                    val cond = record.getString("cond")
                    val sceneOwnerNo = record.getString("scene_owner_no")

                    // Only the raw fields are set here; mParsedConditions, mTriggerString and
                    // mConditionString keep their defaults.
                    val rule = Rule(name, no, enable, sceneType, action, cond, sceneOwnerNo, false)
                    getInstace().rules.add(rule)
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
                return false
            }
        }
        LogUtils.v("climax.4secure", "[RulesCenter][updateSceneFromJSONResponse] " + getInstace().rules.size +  " rules")
        return true
    }

    override fun requestDataUpdate(params: JSONObject?, fragment: CommandFragment,
                                   listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow: Boolean) {
        val command = params ?: JSONObject()
        // Both listeners share one weak reference; if the listener is collected before the reply,
        // no callback is made.
        val listenerWeakReference = WeakReference<DataCenter.OnDataCenterUpdatedListener>(listener)
        fragment.sendRESTCommand(HomePortalCommands.HA_RULES,
                GlobalInfo.sToken, command,
                HARulesResponseListener(fragment, showWaitingWindow, listenerWeakReference),
                HARulesErrorListener(fragment, showWaitingWindow, listenerWeakReference, HomePortalCommands.HA_RULES),
                showWaitingWindow, null)
    }

    override fun requestDataUpdate(params: JSONObject?,
                                   listener: DataCenter.OnDataCenterUpdatedListener) {}

    private class HARulesResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                          private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject,
                                       referencedFragment: CommandFragment) {
            // A failed server check skips parsing, so rules keeps its previous content.
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {
                val listener = mListenerWeakReference.get()
                if (RulesCenter.getInstace().updateSceneFromJSONResponse(responseJsonObject)) {
                    listener?.onDataUpdatedSuccessful()
                } else {
                    listener?.onDataUpdatedFailed()
                }
            } else {
                mListenerWeakReference.get()?.onDataUpdatedFailed()
            }
        }
    }

    private class HARulesErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                       private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>, mCommandName: String)
        : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        public override fun onErrorExecute(volleyError: VolleyError,
                                           referencedFragment: CommandFragment) {
            mListenerWeakReference.get()?.onDataUpdatedFailed()
        }
    }

    companion object {
        private var sRulesCenter: RulesCenter? = null
        /**
         * Property form of getInstace, so it shares the same lazy creation and lock.
         */
        val instace: RulesCenter @JvmName("instace") get() = getInstace()

        /**
         * Synchronized on the companion, so concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstace(): RulesCenter {
            if (sRulesCenter == null) {
                sRulesCenter = RulesCenter()
            }
            return sRulesCenter!!
        }
    }
}
