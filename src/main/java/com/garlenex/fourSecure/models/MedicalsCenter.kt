/*
 * Keeps one process-wide list of the latest medical records fetched from the server and lets
 * callers look one up by area and zone. requestDataUpdate sends the last-record command through
 * the given fragment. The response listener checks the reply, rebuilds lastMedicals from its
 * "data" array on the singleton and reports success or failure to a weakly held listener; the
 * error listener reports failure. getMedicalByAreaZone only sees records from the last parse, and
 * invalidateInstance empties the list and drops the singleton.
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

class MedicalsCenter private constructor() : DataCenter.DataService {

    val lastMedicals= ArrayList<Medical>()

    /**
     * Holders of the old instance keep an empty object, and the next getInstace builds a new one.
     */
    override fun invalidateInstance() {
        lastMedicals.clear()
        sMedicalsCenter = null
    }

    /**
     * A null p becomes an empty JSONObject. Because the listener is only weakly referenced, the
     * caller must keep it alive or the result is dropped.
     */
    override fun requestDataUpdate(p: JSONObject?, fragment: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow : Boolean) {
        var params = p
        if (params == null) {
            params = JSONObject()
        }

        val listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener> = WeakReference(listener)
        fragment.sendRESTCommand(
            HomePortalCommands.MEDICAL_GET_LAST_RECORD,
            GlobalInfo.sToken,
            params,
            MedicalsCenter.MedicalDataResponseListener(fragment, showWaitingWindow, listenerWeakReference),
            MedicalsCenter.MedicalDataErrorListener(fragment, showWaitingWindow, listenerWeakReference, HomePortalCommands.MEDICAL_GET_LAST_RECORD),
            showWaitingWindow,
            null
        )
    }

    private class MedicalDataResponseListener(outerclass : CommandFragment, mShowProgressDialog : Boolean,
                                            private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {

        /**
         * Parses into whatever instance getInstace returns when the reply arrives. A server error
         * flagged by the check and a failed parse both end in onDataUpdatedFailed.
         */
        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val listener: DataCenter.OnDataCenterUpdatedListener? = mListenerWeakReference.get()
            if (result) {
                if ( getInstace().parseGetMedicalsResponse(responseJsonObject) ) {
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

    private class MedicalDataErrorListener(outerclass : CommandFragment, mShowProgressDialog : Boolean, private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>, mCommandName:String)
        : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val ls: DataCenter.OnDataCenterUpdatedListener? = mListenerWeakReference.get()
            ls?.onDataUpdatedFailed()
        }
    }

    /**
     * A missing or non-array "data" returns false with lastMedicals unchanged. Once the list is
     * cleared, a JSONException raised while reading element i or building its Medical returns
     * false and keeps only records 0 to i-1.
     */
    private fun parseGetMedicalsResponse(jsonObject: JSONObject): Boolean {
        var jsonArray: JSONArray? = null

        try {
            jsonArray = jsonObject.getJSONArray("data")
            if (jsonArray == null)
                return false
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        lastMedicals.clear()
        for (i in 0..jsonArray.length()-1) {
            try {
                val jo = jsonArray.getJSONObject(i)
                if (jo != null)
                {
                    val m = Medical(jo)
                    lastMedicals.add(m)
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
                return false
            }
        }

        LogUtils.d("climax.4secure", "parseGetMedicalsResponse " + lastMedicals.size + " medicals")
        return true
    }

    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {

    }

    /**
     * Returns the first record whose area and zone both equal the arguments, or null when none
     * matches. For example, area "1" with zone "5" does not match a record with area "1" and zone
     * "6".
     */
    fun getMedicalByAreaZone(area: String, zone: String): Medical? {

        val iter = lastMedicals.iterator()
        while(iter.hasNext()) {
            val m = iter.next()
            if ( m.area.equals(area) && m.zone.equals(zone) )
                return m
        }
        return null
    }


    companion object {
        private var sMedicalsCenter: MedicalsCenter? = null

        /**
         * Creates the singleton lazily; it is synchronized so that concurrent first calls share
         * one instance.
         */
        @Synchronized
        fun getInstace(): MedicalsCenter {
            if (sMedicalsCenter == null) {
                sMedicalsCenter = MedicalsCenter()
            }
            return sMedicalsCenter as MedicalsCenter
        }

        fun rangeTo(requestDataUpdate: Any) {
        }
    }


}
