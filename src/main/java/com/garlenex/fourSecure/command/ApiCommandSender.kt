/*
 * Sends home-portal REST commands for a CommandFragment and reports their outcome to an optional
 * OnSendCommandListener. The GET and POST helpers build a JSON params object and pass it to
 * sendCommand, which hands it to the fragment's sendRESTCommand with the session token.
 * doDeleteCommand instead builds its own Volley queue and DELETE request, putting the token in a
 * header. In both paths onPreExecute runs before the request is queued. Replies come back through
 * the two private listener classes, which forward to the caller's listener.
 */
package com.garlenex.fourSecure.command

import android.content.Context
import android.content.pm.PackageManager
import android.net.http.AndroidHttpClient
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.OwnHttpClientStack
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.drawerMenu.notification.pushSetting.MobileInfoAdapter
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

class ApiCommandSender(fragment: CommandFragment) {
    /**
     * The fragment is held weakly so this sender does not keep it alive; each request method uses
     * get()!!, so it must only be called while the fragment still exists.
     */
    private val mCommandFragmentWeakRef: WeakReference<CommandFragment> by lazy { WeakReference(fragment) }


    fun doGetUserReportSettings(
        showProgressDialog: Boolean,
        onSendCommandListener: OnSendCommandListener? = null
    ) {
        val params = JSONObject()
        sendCommand(HomePortalCommands.USER_REPORT_SETTINGS, params, showProgressDialog, onSendCommandListener)
    }

    fun doPostUserPushed(
        pushLevel: String,
        showProgressDialog: Boolean,
        onSendCommandListener: OnSendCommandListener? = null
    ) {
        val params = JSONObject()
        params.put("level", pushLevel)

        sendCommand(HomePortalCommands.USER_PUSHED, params, showProgressDialog, onSendCommandListener)
    }

    fun doGetReportPushToken(
        showProgressDialog: Boolean,
        onSendCommandListener: OnSendCommandListener? = null
    ) {
        val params = JSONObject()
        sendCommand(HomePortalCommands.REPORT_PUSH_TOKEN_GET, params, showProgressDialog, onSendCommandListener)
    }

    /**
     * Passes false for the progress dialog. Only REPORT_PUSH_TOKEN_DELETE gets a request body; any
     * other command is sent with an empty JSON object.
     */
    fun <T> doDeleteCommand(
        command: String,
        selection: ArrayList<T>,
        onSendCommandListener: OnSendCommandListener? = null
    ) {
        val commandFragment = mCommandFragmentWeakRef.get()!!
        val context = commandFragment.requireContext()
        val queue = createRequestQueue(context)
        val params = JSONObject()

        if (command == HomePortalCommands.REPORT_PUSH_TOKEN_DELETE) {
            // Split the selected tokens by push service
            val apns = JSONArray()
            val fcm = JSONArray()
            // Every element of selection must be a MobileInfo, or this cast throws. For example,
            // an fcm item with id 3 and an apns item with id 5 give {"apns":[5],"fcm":[3]}. Items
            // with any other tableType are dropped.
            val items = selection.map { it as MobileInfoAdapter.MobileInfo }
            items.forEach {
                when (it.tableType) {
                    "fcm" -> fcm.put(it.tableId)
                    "apns" -> apns.put(it.tableId)
                }
            }

            params.put("apns", apns)
            params.put("fcm", fcm)
        }

        val url = HomePortalCommands.commandPrefix + command
        val requestListener = CommandResponseListener(commandFragment, false, onSendCommandListener)
        val errorListener = CommandErrorResponseListener(commandFragment, false, command, onSendCommandListener)

        val request = object : JsonObjectRequest(Method.DELETE, url, params, requestListener, errorListener) {
            // Overriding getHeaders replaces Volley's default headers, so the token is the only
            // custom header sent.
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["token"] = GlobalInfo.sToken
                return params
            }
        }

        // Runs before queue.add so the caller's pre-execute step happens ahead of any response
        // callback.
        onSendCommandListener?.onPreExecute()

        queue.add(request)
    }

    /**
     * Builds a new queue on each call. The user agent is packageName/versionCode; for example,
     * versionCode 12 gives "<package>/12". If the package lookup fails, it falls back to
     * "volley/0".
     */
    private fun createRequestQueue(context: Context): RequestQueue {
        var userAgent = "volley/0"
        try {
            val packageName = context.packageName
            val info = context.packageManager.getPackageInfo(packageName, 0)
            userAgent = packageName + "/" + info.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
        }

        val stack = OwnHttpClientStack(AndroidHttpClient.newInstance(userAgent))
        val queue = Volley.newRequestQueue(context, stack)

        return queue
    }

    private fun sendCommand(
        command: String,
        params: JSONObject,
        showProgressDialog: Boolean,
        onSendCommandListener: OnSendCommandListener?
    ) {
        // Unlike doDeleteCommand, this path lets the fragment's sendRESTCommand build and queue
        // the request, and it passes the caller's showProgressDialog flag through.
        val commandFragment = mCommandFragmentWeakRef.get()!!

        onSendCommandListener?.onPreExecute()
        val token = GlobalInfo.sToken
        commandFragment.sendRESTCommand(
            command, token, params,
            CommandResponseListener(commandFragment, showProgressDialog, onSendCommandListener),
            CommandErrorResponseListener(commandFragment, showProgressDialog, command, onSendCommandListener),
            showProgressDialog,
            null
        )
    }

    /**
     * Callers implement this to hook into a request. onPreExecute is called directly by this
     * class, and the two response methods are reached through the private listener classes below.
     */
    interface OnSendCommandListener {
        fun onPreExecute()
        fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment)
        fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment)
    }

    /**
     * Adds forwarding to the caller's listener on top of VolleyErrorListener; when that listener
     * is null, only the base class's handling runs.
     */
    private class CommandErrorResponseListener internal constructor(
        fragment: CommandFragment,
        showProgressDialog: Boolean,
        command: String,
        private val onSendCommandListener: OnSendCommandListener?
    ) : VolleyErrorListener(fragment, showProgressDialog, command) {

        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
            this.onSendCommandListener?.onErrorResponse(volleyError, referencedFragment)
        }
    }

    /**
     * Does the same as the error listener for successful replies, forwarding the JSON reply and
     * the fragment to the caller's listener if one was given.
     */
    private class CommandResponseListener internal constructor(
        fragment: CommandFragment,
        showProgressDialog: Boolean,
        private val onSendCommandListener: OnSendCommandListener?
    ) : VolleyResponseListener(fragment, showProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            this.onSendCommandListener?.onResponse(responseJsonObject, referencedFragment)
        }
    }
}
