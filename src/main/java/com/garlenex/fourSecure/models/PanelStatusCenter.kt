/*
 * Fetches panel status with the PANEL_STATUS REST command and keeps the GSM signal value in a
 * shared Panel. requestDataUpdate sends the command with a weakly held listener. The response
 * listener first runs the server result check: on a pass it parses "data.gsm_rssi" into the
 * singleton and reports success, and on a miss it reports failure. The error listener logs the
 * volley error and reports failure. Callbacks use the lazily created instace property, so after
 * invalidateInstance they fill a new instance with a fresh Panel.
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
import org.json.JSONException
import org.json.JSONObject

class PanelStatusCenter private constructor() : DataCenter.DataService {

    /**
     * Holds the last parsed status; this class writes only mPanelGSM, and other fields keep
     * whatever Panel() or outside code gives them.
     */
    var panel = Panel()

    /**
     * Data Service implementations
     */
    @Synchronized
    override fun invalidateInstance() {
        sDevicesCenter = null
    }

    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {
    }

    override fun requestDataUpdate(parameters: JSONObject?, fragment: CommandFragment,
                                   listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow: Boolean) {
        var parameters = parameters
        // A null argument becomes an empty JSONObject, so the command is always sent with an
        // object.
        if (parameters == null) {
            parameters = JSONObject()
        }
        // Weak so the request does not keep the listener alive; a collected listener is skipped
        // silently.
        val listenerWeakReference = WeakReference(listener)

        fragment.sendRESTCommand(HomePortalCommands.PANEL_STATUS, GlobalInfo.sToken, parameters,
                PanelStatusResponseListener(fragment, showWaitingWindow, listenerWeakReference),
                PanelStatusErrorListener(fragment, showWaitingWindow, listenerWeakReference, HomePortalCommands.PANEL_STATUS),
                showWaitingWindow, null)
    }

    /**
     * Helper methods for JSON response
     */
    private fun updateModesFromJsonResponse(jsonObject: JSONObject): Boolean {
        var successful: Boolean
        successful = true
        try {
            // Expects {"data":{"gsm_rssi":...}}; a missing object or key throws, and mPanelGSM
            // keeps its previous value.
            panel.mPanelGSM = jsonObject.getJSONObject("data").getString("gsm_rssi")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            successful = false
        }

        return successful
    }

    /**
     * Volley response/error call back.
     */
    private class PanelStatusResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                              var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // Unlike the online center, this check decides the outcome: a rejected response
            // reports failure without parsing.
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {
                // If parsing fails after the check passes, neither success nor failure is
                // reported.
                if (instace.updateModesFromJsonResponse(responseJsonObject)) {
                    val listener = listenerWeakReference.get()
                    listener?.onDataUpdatedSuccessful()
                }
            } else {
                val listener = listenerWeakReference.get()
                listener?.onDataUpdatedFailed()
            }

        }

    }

    private class PanelStatusErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                           var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>,
                                           mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.v("climax.4secure", "[Panel Status Center] volley error: " + volleyError.message)
            val listener = listenerWeakReference.get()
            listener?.onDataUpdatedFailed()
        }
    }

    companion object {
        private var sDevicesCenter: PanelStatusCenter? = null

        val instace: PanelStatusCenter
            /**
             * Synchronized so that concurrent first calls create only one instance.
             */
            @Synchronized get() {
                if (sDevicesCenter == null) {
                    sDevicesCenter = PanelStatusCenter()
                }
                return sDevicesCenter as PanelStatusCenter
            }
    }
}
