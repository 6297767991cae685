/*
 * When the base_url string contains "v2", this Volley error listener reads the HTTP response,
 * parses its body with Gson and reports the status through the shared handleHTTPErrorCode; a 409
 * whose body code is "036" or "040" is not reported. It then returns control to the owning
 * CommandFragment, if it is still added. There it lowers the shared progress-dialog count, runs
 * the subclass hook unless body parsing threw, and falls back to
 * VolleyClient.handleVolleyClientError when there was no response at all.
 */
package com.garlenex.fourSecure.command

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.PanelStatusCenter
import com.google.gson.Gson
import java.lang.ref.WeakReference

/**
 * handling network errors and status codes
 */
abstract class VolleyErrorListener(outerclass: CommandFragment?, private val mShowProgressDialog: Boolean = false, private val mCommandName: String) : Response.ErrorListener {
    /**
     * A weak reference lets the fragment be collected while a request is still pending; once it is
     * cleared, only the status-code handling above runs.
     */
    private val mOuterClassRef = WeakReference(outerclass)

    override fun onErrorResponse(volleyError: VolleyError) {

        var exceptionOccurred = false
        if(UIHelper.getResString(R.string.base_url).contains("v2")) {
            volleyError.networkResponse?.let {
                val code = it.statusCode
                val message = volleyError.message
                //handle HTTP status code if any
                if(it.data == null || code >= 500){
                    // A missing body or any 5xx skips parsing; for example, 503 goes straight to
                    // the handler, which toasts the "other failure" text followed by 503.
                    handleHTTPErrorCode(code)
                } else {
                    try {
                        val jsonObj = volleyError.networkResponse.data

                        val body = String(jsonObj)
                        LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $body")
                        val gson = Gson()
                        // This cast is unchecked; a body that is not a JSON object throws, and the
                        // catch below still reports the status code.
                        val jsonMap: Map<String, Any>? = gson.fromJson(body, Map::class.java) as Map<String, Any>?

                        jsonMap?.let {
                            LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $it")
                            if (it.containsKey("code")) {
                                // If a value is not a String, the cast throws and control goes to
                                // the catch block.
                                val bodycode = it["code"] as String
                                val message = it["message"] as String //key is message
                                if (code == 409 && ((bodycode == "036") || (bodycode == "040"))) {
                                    // these conflict codes are not reported
                                } else {
                                    handleHTTPErrorCode(code)
                                }

                            } else {
                                handleHTTPErrorCode(code)
                            }
                        } ?: handleHTTPErrorCode(code)


                    } catch (e: Exception) {
                        // This flag keeps the subclass onErrorExecute from running for an
                        // unparsable body.
                        exceptionOccurred = true
                        e.printStackTrace()
                        handleHTTPErrorCode(code)
                    }
                }

            }
        }

        mOuterClassRef.get()?.let{
            if (it.isAdded) {
                // if these command is showing progress dialog
                if(mShowProgressDialog) {
                    // The count is shared by every command that shows the dialog. With two such
                    // commands pending, the first error takes it from 2 to 1 and the dialog stays;
                    // the second takes it to 0 and clears it.
                    it.mDialogCount--
                    LogUtils.d("climax.4secure" ,"on ERROR: finishes a progress dialog, count = " + it.mDialogCount)
                    if( it.mDialogCount <= 0 ) {
                        it.clearCommandSentDialog()
                    }
                }

                // listener-specific error handling
                if(!exceptionOccurred) {
                    onErrorExecute(volleyError, it)
                }

                //no response so no response code from server handle general errors
                if(volleyError.networkResponse == null) {
                    // Only errors with no response reach the generic handler, so HTTP status
                    // errors are reported once, above.
                    VolleyClient.handleVolleyClientError(
                            mCommandName,
                            volleyError
                    )
                }
            }
        }
    }

    /**
     * onErrorResponse never calls this overload; only the abstract two-argument form runs.
     */
    open fun onErrorExecute(volleyError: VolleyError){
    }

    abstract fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment)

    companion object{
        fun handleHTTPErrorCode(code: Int ) {
            LogUtils.e("climax.4secure", "[CommandFragment][sendComand] http status code = $code")
            // token expired: notify the token expiration listener
            if (code == 401) {
                if(FlavorFactory.getFlavorInstance().isShowLogoutToast){
                    val m = UIHelper.getResString(R.string.v2_mg_login_timeout)
                    UIHelper.showToast(m)
                }

                // The listener is notified even when the current flavor hides the logout toast.
                CommandFragment.informTokenExpirationListener()
            } else if ((code == 404) ||
                    (code == 405) ||
                    (code == 406) ||
                    (code == 400))
            {
                // no message shown for these codes
            } else if(code == 410){
                // A 410 shows no toast; it only marks the panel's GSM value as "0".
                PanelStatusCenter.instace.panel.mPanelGSM = "0"
            } else {
                val m = UIHelper.getResString(R.string.v2_mg_command_error_other_failure)   //Other failure
                UIHelper.showToast(m + " " + code)
            }
        }
    }
}
