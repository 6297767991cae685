/*
 * Tracks whether the panel is online as one shared flag, refreshed by sending the PANEL_ONLINE
 * REST command through a CommandFragment. requestDataUpdate passes a weakly held listener to a
 * response listener and an error listener. A parsed response sets the flag to true only when
 * "data" equals "online", and then reports success. A volley error can clear the flag before
 * failure is reported. Both callbacks reach the state through getInstace(), so a reply that
 * arrives after invalidateInstance updates a freshly created instance, not the one that sent the
 * request.
 */
package com.garlenex.fourSecure.models

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class PanelOnlineCenter private constructor() : DataCenter.DataService {

    /**
     * Starts true, so the panel reads as online until a response or a 410 error says otherwise;
     * only code inside this class can change it.
     */
    var isOnline = true
        private set

    /**
     * Data Service implementations
     */
    @Synchronized
    override fun invalidateInstance() {
        // Drops the shared instance, so the next getInstace() call builds a new one with isOnline
        // reset to true.
        sDevicesCenter = null
    }

    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {
    }

    override fun requestDataUpdate(parameters: JSONObject?, fragment: CommandFragment,
                                   listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow: Boolean) {
        var parameters = parameters
        // A null argument becomes an empty JSONObject, so sendRESTCommand always receives an
        // object.
        if (parameters == null) {
            parameters = JSONObject()
        }
        // Held weakly so a pending request does not keep the listener alive; if it has been
        // collected by callback time, get() yields null and no one is notified.
        val listenerWeakReference = WeakReference(listener)

        fragment.sendRESTCommand(HomePortalCommands.PANEL_ONLINE, GlobalInfo.sToken, parameters,
                PanelOnlineResponseListener(fragment, showWaitingWindow, listenerWeakReference),
                PanelOnlineErrorListener(fragment, showWaitingWindow, listenerWeakReference, HomePortalCommands.PANEL_ONLINE),
                showWaitingWindow, null)
    }

    /**
     * Helper methods for JSON response
     */
    private fun updateModesFromJsonResponse(jsonObject: JSONObject): Boolean {
        var successful: Boolean
        successful = true
        try {
            // getString throws JSONException when "data" is missing, and the flag then keeps its
            // old value; {"data":"online"} gives true, while {"data":"offline"} gives false.
            isOnline =  jsonObject.getString("data") == "online"

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            successful = false
        }

        return successful
    }

    /**
     * Volley response/error call back.
     */
    private class PanelOnlineResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                              var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            // The server check result is not used here; only the parsed data decides success
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // Writes to the singleton rather than to the instance that issued the request; if
            // parsing fails, neither success nor failure is reported.
            val result = getInstace().updateModesFromJsonResponse(responseJsonObject)

            if (result) {
                val listener = listenerWeakReference.get()
                listener?.onDataUpdatedSuccessful()
            }

        }

    }

    private class PanelOnlineErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                           var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>,
                                           mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.v("climax.4secure","[PanelOnline Center] volley error: " + volleyError.message)
            val v2message : String = "v2"
            // The status code is inspected only when the base_url string resource contains "v2";
            // with any other base URL the flag is left as it is.
            if( UIHelper.getResString(R.string.base_url).contains(v2message)){
                val response = volleyError.networkResponse
                // networkResponse is null when no HTTP response came back, and the flag is then
                // left unchanged.
                if (response != null) {
                    val HttpResponseCode = response.statusCode

                    var locationheader = volleyError.message
                    // HTTP 410 marks the panel as offline
                    if( HttpResponseCode == 410){
                        PanelOnlineCenter.getInstace().isOnline = false ;
                    }
                }
            }
            // Failure is reported for every volley error, whether or not the flag was changed
            // above.
            val listener = listenerWeakReference.get()
            listener?.onDataUpdatedFailed()
        }
    }

    companion object {

        /**
         * Lazily filled by getInstace() and cleared by invalidateInstance().
         */
        private var sDevicesCenter: PanelOnlineCenter? = null


        @Synchronized
        fun getInstace(): PanelOnlineCenter {
            if (sDevicesCenter == null) {
                sDevicesCenter = PanelOnlineCenter()
            }
            return sDevicesCenter as PanelOnlineCenter
        }
    }

}
