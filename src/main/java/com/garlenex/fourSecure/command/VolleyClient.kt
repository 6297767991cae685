package com.garlenex.fourSecure.command

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * volley client impl
 * wraps a Volley request queue created from the application context
 */

open class VolleyClient(context: Context) {
    /**
     * The application context is used so the long-lived queue never holds on to an Activity.
     */
    val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    /**
     * cancels all pending requests by the specified tag.
     * @param tag the tag
     */
    fun cancelAllRequests (tag:Any) {
        LogUtils.d("climax.4secure", "[VolleyClient] cancels all requests for $tag")
        // Only requests added with a tag equal to this one are cancelled.
        requestQueue.cancelAll(tag)
    }

    /**
     * creates a VolleyClient request queue.
     * @param req a VolleyClient request object
     * @param <T> data type
     */
    open fun <T> addToRequestQueue( req:  Request<T> ) {
        // With 0 retries, a request fails once after 30000 ms and Volley never resends it.
        var socketTimeout = 30000 // 30 seconds, no retries
        var policy = DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        req.retryPolicy = policy
        // Caching is off, so every command reaches the device instead of being served a stored
        // reply.
        req.setShouldCache(false)
        requestQueue.add(req)
    }

    companion object {

        /**
         * handle VolleyClient network or server errors.
         * @param command the command
         * @param error http error
         */
        fun handleVolleyClientError(command: String, error: VolleyError) {
            LogUtils.e("climax.4secure", "[VolleyClient] command + $command Error: ${error.javaClass}, ${error.message}")

            // networkResponse is null when no HTTP response arrived at all.
            if (error.networkResponse != null) {
                LogUtils.e("climax.4secure","[VolleyClient] http status code = ${error.networkResponse.statusCode}, message = ${error.message}")
            }

            // NoConnectionError extends NetworkError in Volley, so it must be checked before the
            // NetworkError branch or it would be caught there.
            if (error is NoConnectionError) {
                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_no_connection_error))
            } else if (error is ServerError || error is ParseError) {

                val message = UIHelper.getResString(  //Server error
                        R.string.v2_mg_connection_error_server_error)
                if (error.networkResponse != null) {
                    val resText = "(${error.networkResponse.statusCode}) $message"
                }
            } else if (error is NetworkError) {
                val message = UIHelper.getResString(R.string.v2_mg_no_connection_error)
                UIHelper.showToast(message)//No connection
            } else if (error is TimeoutError) {
                val message = UIHelper.getResString(R.string.v2_mg_connection_error_timeout_error)
            }
        }

    }

}
