/*
 * Lazily created singleton that fetches the unread event count with EVENT_UNREAD through a
 * CommandFragment and keeps it as text. requestDataUpdate sends the command. The response listener
 * checks the server result, asks the current singleton to read "data", and reports success or
 * failure to the caller's listener. Both listeners reach the caller only through a WeakReference,
 * so a listener that has been collected simply misses the outcome. invalidateInstance clears the
 * count and drops the singleton, so the next getInstace call builds a fresh one.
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

/**
 * number of unread events (EVENT_UNREAD), shown as the badge on the event tab.
 * expected response, the count as a string or a number:
 * {"result": true, "data": "3"}
 */
class EventUnreadCenter private constructor() : DataCenter.DataService {

    /**
     * Null before the first successful parse and after invalidation. Both a number 3 and a string
     * "3" end up stored as "3".
     */
    var mUnreadCount: String? = null
        private set

    @Synchronized
    override fun invalidateInstance() {
        mUnreadCount = null
        // After this, a reply still in flight is parsed into a new instance obtained through
        // getInstace, not into this one.
        sEventUnreadCenter = null
    }

    /**
     * No-op. Updates need the overload that takes a fragment.
     */
    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {
    }

    override fun requestDataUpdate(parameters: JSONObject?, fragment: CommandFragment,
                                   listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow: Boolean) {
        var parameters = parameters
        if (parameters == null) {
            // A missing parameter object becomes an empty one, so the command is always sent with
            // a body.
            parameters = JSONObject()
        }
        // Weak, so a pending request does not keep the listener alive. If the listener is gone,
        // the result is dropped with no callback.
        val listenerWeakReference = WeakReference(listener)

        fragment.sendRESTCommand(HomePortalCommands.EVENT_UNREAD, GlobalInfo.sToken, parameters,
                EventUnreadResponseListener(fragment, showWaitingWindow, listenerWeakReference),
                EventUnreadErrorListener(fragment, showWaitingWindow, listenerWeakReference, HomePortalCommands.EVENT_UNREAD),
                showWaitingWindow, null)
    }

    private fun updateUnreadCountFromJsonResponse(jsonObject: JSONObject): Boolean {
        var successful = true
        try {
            // get throws when "data" is missing. That failure is logged, reported as false, and
            // leaves the previous count untouched.
            mUnreadCount = jsonObject.get("data").toString()
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            successful = false
        }

        return successful
    }

    private class EventUnreadResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                              var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val listener = listenerWeakReference.get()
            val isSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // Short-circuit: a failed server result skips parsing, so the old count stays and the
            // listener gets onDataUpdatedFailed.
            if (isSuccess && getInstace().updateUnreadCountFromJsonResponse(responseJsonObject)) {
                listener?.onDataUpdatedSuccessful()
            } else {
                listener?.onDataUpdatedFailed()
            }
        }
    }

    private class EventUnreadErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                           var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>,
                                           mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.v("climax.4secure", "[EventUnread Center] volley error: " + volleyError.message)
            // Network errors only log and report failure. The stored count is kept.
            listenerWeakReference.get()?.onDataUpdatedFailed()
        }
    }

    companion object {

        private var sEventUnreadCenter: EventUnreadCenter? = null
        val instace: EventUnreadCenter @JvmName("instace") get() = getInstace()

        @Synchronized
        fun getInstace(): EventUnreadCenter {
            if (sEventUnreadCenter == null) {
                sEventUnreadCenter = EventUnreadCenter()
            }
            return sEventUnreadCenter as EventUnreadCenter
        }
    }
}
