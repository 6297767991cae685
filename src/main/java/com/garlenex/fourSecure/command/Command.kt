/*
 * Builds Volley HTTP requests from command strings of the form "METHOD:path" and puts them on the
 * shared VolleySingleton queue. makeCommandRequest makes JSON-body requests and, for GET and
 * DELETE, also copies the parameters into the URL query. makePostStringRequest makes requests
 * whose parameters go out as a form-encoded body. Each builder picks a subclass that adds a
 * "token" header when a token is given and one that sends no header when it is null. sendCommand
 * tags each request so that cancelAllRequests can later drop requests from the same queue by tag.
 */
package com.garlenex.fourSecure.command

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import java.net.URLEncoder
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class Command {

    /**
     * JSON request that sends no extra headers. Its only addition is a verbose log of the HTTP
     * status before Volley's normal JSON parsing.
     */
    private class JSONObjectRequestWithoutToken(method: Int, url: String, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {

        override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
            val mStatusCode = response.statusCode
            LogUtils.v("climax.4secure", "[Command][makeCommandRequest] parseNetworkResponse status code = $mStatusCode")
            return super.parseNetworkResponse(response)
        }
    }

    /**
     * JSON request that carries the caller's token in a "token" header.
     */
    private class JSONObjectRequestWithToken(method: Int, url: String, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener, token: String) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
        private var mToken = ""

        init
        {
            mToken = token
        }

        @Throws(AuthFailureError::class)
        override fun getHeaders(): Map<String, String> {
            // The returned map holds only the token entry, so no other custom headers are sent
            // from here.
            val headers: MutableMap<String, String> = HashMap()
            headers["token"] = mToken
            return headers
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
            val mStatusCode = response.statusCode
            LogUtils.v("climax.4secure", "[Command][makeCommandRequest] parseNetworkResponse status code = $mStatusCode")
            return super.parseNetworkResponse(response)
        }
    }

    /**
     * String request whose parameters are encoded into the body as form fields, with the token
     * added as a header.
     */
    private class CommandStringRequest(method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener, params: Map<String, String>, token: String) : StringRequest(method, url, listener, errorListener) {
        private var mParams: Map<String, String> = LinkedHashMap()
        private var mToken = ""

        init
        {
            mParams = params
            mToken = token
        }

        /**
         * Matches how Volley encodes getParams into the body, as URL-encoded key=value pairs.
         */
        override fun getBodyContentType(): String {
            return "application/x-www-form-urlencoded; charset=UTF-8"
        }

        @Throws(AuthFailureError::class)
        override fun getParams(): Map<String, String> {
            return mParams
        }

        @Throws(AuthFailureError::class)
        override fun getHeaders(): Map<String, String> {
            val headers: MutableMap<String, String> = HashMap()
            headers["token"] = mToken
            return headers
        }

    }

    /**
     * Same form-encoded string request as CommandStringRequest but with no token header.
     */
    private class CommandNoTokenStringRequest(method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener, params: Map<String, String>) : StringRequest(method, url, listener, errorListener) {
        private var mParams: Map<String, String> = LinkedHashMap()

        init
        {
            mParams = params
        }

        public override fun getBodyContentType(): String {
            return "application/x-www-form-urlencoded; charset=UTF-8"
        }

        @Throws(AuthFailureError::class)
        override fun getParams(): Map<String, String> {
            return mParams
        }

    }

    /**
     * Cancels only requests whose tag matches tagString. These are requests added to the shared
     * queue, such as those from sendCommand.
     */
    fun cancelAllRequests(tagString: String) {
        VolleySingleton.getInstance(MyApplication.getInstance()).requestQueue.cancelAll(tagString)
    }

    /**
     * Always resolves the path against HomePortalCommands.commandPrefix. The tag may be null, in
     * which case cancelAllRequests cannot target the request.
     */
    fun sendCommand(command: String, token: String?, params: JSONObject, responseListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener, tag: Any?) {
        val request = makeCommandRequest(HomePortalCommands.commandPrefix, command, token, params, responseListener, errorListener)
        request.tag = tag
        VolleySingleton.getInstance(MyApplication.getInstance()).addToRequestQueue(request)
    }

    companion object {

        /**
         * Example: command "GET:devices" with params {"id":"a b"} yields GET to commandURL +
         * "devices?id=a+b". The same params object is also passed as the JSON body.
         */
        fun makeCommandRequest(commandURL: String, command: String, token: String?, params: JSONObject, responseListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest {
            // Splits on ':' and drops trailing empty pieces. A command with no ':' leaves one
            // element, so commandParts[1] throws. "GET:a:b" keeps only "a" as the path.
            val commandParts = command.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val httpRequestType = commandParts[0]
            val restfulCommand = commandParts[1]
            var url = commandURL + restfulCommand
            // Any method text other than the four listed stays GET. For example, "PATCH:x" is sent
            // as GET with the params appended to the URL.
            var requestType = Request.Method.GET

            when (httpRequestType) {
                "GET" -> requestType = Request.Method.GET
                "POST" -> requestType = Request.Method.POST
                "PUT" -> requestType = Request.Method.PUT
                "DELETE" -> requestType = Request.Method.DELETE
            }

            // For GET or DELETE, append request parameters to url
            if (requestType == Request.Method.GET || requestType == Request.Method.DELETE)
                url = appendRequestParams(params, url)

            var request: JsonObjectRequest?

            if (token == null) {
                request = JSONObjectRequestWithoutToken(requestType, url, params, responseListener, errorListener)
            } else {
                request = JSONObjectRequestWithToken(requestType, url, params, responseListener, errorListener, token)
            }
            LogUtils.d("climax.4secure", "[Command] " + httpRequestType + " " + request.url + params.toString())
            return request
        }

        /**
         * The HTTP method comes from the command text, not the function name. Unlike
         * makeCommandRequest, this builder never puts params into the URL; they are sent only
         * through getParams.
         */
        fun makePostStringRequest(commandURL: String, command: String, token: String?, params: Map<String, String>, responseListener: Response.Listener<String>, errorListener: Response.ErrorListener): StringRequest {
            val commandParts = command.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val httpRequestType = commandParts[0]
            val restfulCommand = commandParts[1]
            val url = commandURL + restfulCommand
            var requestType = Request.Method.GET

            when (httpRequestType) {
                "GET" -> requestType = Request.Method.GET
                "POST" -> requestType = Request.Method.POST
                "PUT" -> requestType = Request.Method.PUT
                "DELETE" -> requestType = Request.Method.DELETE
            }

            var request: StringRequest?

            if (token != null) {
                request = CommandStringRequest(requestType, url, responseListener, errorListener, params, token)
            } else {
                request = CommandNoTokenStringRequest(requestType, url, responseListener, errorListener, params)
            }
            LogUtils.d("climax.4secure", "[Command] " + httpRequestType + " " + request.url + params.toString())
            return request
        }

        /**
         * Values are URL-encoded as UTF-8, but keys are appended as they are. The first pair is
         * prefixed with '?' and every later pair with '&'. Pairs follow the key order of the
         * JSONObject.
         */
        private fun appendRequestParams(params: JSONObject, url: String): String {
            var i = 0
            val keys = params.keys()
            val sb = StringBuilder(url)
            var encodeParam: String
            while (keys.hasNext()) {
                val param = keys.next()
                encodeParam = ""
                try {
                    // getString turns non-string values into text; for example, 5 becomes "5". If
                    // it throws, the value stays "" and the key is still appended with an empty
                    // value.
                    encodeParam = params.getString(param)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                try {
                    encodeParam = URLEncoder.encode(encodeParam, "UTF-8")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                // i counts the pairs already written, so only the first pair gets '?'.
                if (i == 0)
                    sb.append("?" + param + "=" + encodeParam)
                else
                    sb.append("&" + param + "=" + encodeParam)
                i++
            }
            return sb.toString()
        }
    }
}
