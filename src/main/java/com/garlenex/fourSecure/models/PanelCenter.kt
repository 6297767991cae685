/*
 * Keeps one shared instance that fetches per-area modes with the PANEL_MODE command and stores
 * them in its Panel. A request can go through a CommandFragment, which may show a waiting window,
 * or through a bare Command with plain Volley listeners. On either path the response listener runs
 * the same server check and then parses the reply into the shared instance's panel. It then
 * reports success or failure to the caller's listener, which it holds only weakly. The instance is
 * looked up when the response arrives, so a reply that comes after invalidateInstance fills a
 * freshly created instance.
 */
package com.garlenex.fourSecure.models

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.Command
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

class PanelCenter private constructor() : DataCenter.DataService {
    var panel: Panel = Panel()

    override fun requestDataUpdate(p: JSONObject?, fragment: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow: Boolean) {
        // A null parameter object is sent as an empty JSON object.
        val params: JSONObject = if (p != null) p else JSONObject()
        // A weak reference stops the pending request from keeping the listener reachable; if the
        // listener has been collected, no callback happens.
        val listenerWeakReference = WeakReference<DataCenter.OnDataCenterUpdatedListener>(listener)
        fragment.sendRESTCommand(HomePortalCommands.PANEL_MODE,
                GlobalInfo.sToken, params,
                PanelModeResponseListener(fragment, showWaitingWindow, listenerWeakReference),
                PanelModeErrorListener(fragment, showWaitingWindow, listenerWeakReference, HomePortalCommands.PANEL_MODE), showWaitingWindow, null)
    }

    override fun requestDataUpdate(p: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {
        val mCommand = Command()
        val params: JSONObject = if (p != null) p else JSONObject()
        val listenerWeakReference = WeakReference<DataCenter.OnDataCenterUpdatedListener>(listener)

        mCommand.sendCommand(HomePortalCommands.PANEL_MODE,
                GlobalInfo.sToken, params,
                NoFragmentPanelModeResponseListener(listenerWeakReference),
                NoFragmentPanelModeErrorListener(listenerWeakReference), null)

    }

    private class PanelModeResponseListener(outerclass: CommandFragment,
                                            shouldShowProgressDialog: Boolean ,
                                            var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>)
        : VolleyResponseListener(outerclass, shouldShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // The caller hears onDataUpdatedFailed in two cases: when the server check rejects the
            // reply, and when it passes but parsing fails.
            if(CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                // The singleton is fetched here rather than captured, so the data goes into
                // whatever instance is current at response time.
                if (PanelCenter.getInstace().updateModesFromJsonResponse(responseJsonObject)) {
                    listenerWeakReference.get()?.onDataUpdatedSuccessful()
                } else {
                    listenerWeakReference.get()?.onDataUpdatedFailed()
                }
            } else {
                listenerWeakReference.get()?.onDataUpdatedFailed()
            }
            return
        }
    }

    private class PanelModeErrorListener(outerclass: CommandFragment,
                                         shouldShowProgressDialog: Boolean ,
                                         var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>,
                                         commandName: String) :
            VolleyErrorListener(outerclass, shouldShowProgressDialog, commandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.v("climax.4secure", "[Panel Center] get panel cycle error: " + volleyError.message)
            listenerWeakReference?.get()?.onDataUpdatedFailed()
            return
        }
    }


    /**
     * This has the same success and failure logic as PanelModeResponseListener, but it implements
     * the Volley listener directly, with no fragment or waiting window involved.
     */
    private class NoFragmentPanelModeResponseListener(var listenerWeakReference : WeakReference<DataCenter.OnDataCenterUpdatedListener>) : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(response)) {
                if(getInstace().updateModesFromJsonResponse(response)){
                    listenerWeakReference.get()?.onDataUpdatedSuccessful()
                } else {
                    listenerWeakReference.get()?.onDataUpdatedFailed()
                }
            } else {
                listenerWeakReference.get()?.onDataUpdatedFailed()
            }
            return
        }
    }


    private class NoFragmentPanelModeErrorListener(var listenerWeakReference : WeakReference<DataCenter.OnDataCenterUpdatedListener>) : Response.ErrorListener {
        /**
         * The error may be null, so the logged message then reads "null".
         */
        override fun onErrorResponse(error: VolleyError?) {
            LogUtils.v("climax.4secure", "[Panel Center] get panel cycle error: " + error?.message)
            listenerWeakReference?.get()?.onDataUpdatedFailed()
            return
        }
    }


    @Synchronized
    override fun invalidateInstance() {
        sDevicesCenter = null
    }

    /**
     * Expects a "data" array whose elements each hold "area", "mode" and "burglar". For example, a
     * reply with three elements sets mNumberOfAreas to 3 and rebuilds mAreaModes with three
     * PanelStatus entries in array order. An empty array gives 0 areas and an empty list, and
     * still returns true.
     */
    private fun updateModesFromJsonResponse(jsonObject: JSONObject): Boolean {
        var gotModes = false

        var data: JSONArray?
        try {
            // getJSONArray throws JSONException when "data" is missing or is not an array, and
            // that case returns false.
            data = jsonObject.getJSONArray("data")
            if (data == null) {
                return false
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        try {
            // modes
            panel.mNumberOfAreas = data.length()
            // The count is already updated and the list cleared at this point, so if a later
            // element lacks a field, the panel keeps only the entries added before the failure
            // while the method returns false.
            panel.mAreaModes.clear()
            run {
                // When the count is 0, the range 0..-1 is empty and the loop body never runs.
                for (i in 0..panel.mNumberOfAreas - 1) {
                    val area: String = (data.get(i) as JSONObject).getString("area")
                    val mode = (data.get(i) as JSONObject).getString("mode")
                    val burglar = (data.get(i) as JSONObject).getBoolean("burglar")
                    panel.mAreaModes.add(Panel.PanelStatus(area, mode, burglar)) // as object
                }
            }
            gotModes = true
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        return gotModes
    }


    companion object {

        /**
         * Creates the instance lazily on the first call; later calls return the same object until
         * invalidateInstance clears it.
         */
        @Synchronized
        fun getInstace(): PanelCenter {
            if (sDevicesCenter == null) {
                sDevicesCenter = PanelCenter()
            }
            return sDevicesCenter!!
        }

        /**
         * This is the single shared reference that getInstace fills and invalidateInstance resets
         * to null.
         */
        private var sDevicesCenter: PanelCenter? = null
    }
}
