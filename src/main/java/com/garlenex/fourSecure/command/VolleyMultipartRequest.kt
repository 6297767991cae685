/*
 * Builds a Volley POST whose body is multipart/form-data, with one file part per map entry, and
 * hands the unparsed NetworkResponse to the listener. Subclasses supply the parts by overriding
 * byteData. Volley asks getBodyContentType and getBody for the request, and these two must share
 * the same boundary. It then runs parseNetworkResponse and deliverResponse, which pass the
 * response through.
 */
package com.garlenex.fourSecure.command

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.garlenex.fourSecure.helpers.Helper

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * multipart/form-data POST: one file part per entry of byteData (part name -> DataPart)
 * delivers the raw NetworkResponse to the listener
 */
abstract class VolleyMultipartRequest(url: String,
                                      private val mHeaders: Map<String, String>,
                                      private val mListener: Response.Listener<NetworkResponse>,
                                      errorListener: Response.ErrorListener)
    : Request<NetworkResponse>(Request.Method.POST, url, errorListener) {

    private val twoHyphens = "--"
    private val lineEnd = "\r\n"
    /**
     * Fixed once per request instance. The Content-Type header and every delimiter in the body use
     * this same value, so it must not change between calls.
     */
    private val boundary = "apiclient-" + System.currentTimeMillis()

    /**
     * file parts to upload, by form field name
     */
    open val byteData: Map<String, DataPart>
        get() = HashMap()

    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> = mHeaders

    override fun getBodyContentType(): String = "multipart/form-data;boundary=$boundary"

    @Throws(AuthFailureError::class)
    override fun getBody(): ByteArray {
        val bos = ByteArrayOutputStream()
        val dos = DataOutputStream(bos)

        try {
            // byteData is an open getter, so it is read afresh each time the body is built.
            for ((name, dataPart) in byteData) {
                writeDataPart(dos, name, dataPart)
            }
            // This writes the closing delimiter. With one part named "photo", a null fileName and
            // type "image/jpeg", the body is: --B CRLF, then Content-Disposition: form-data;
            // name="photo"; filename="photo" CRLF, then Content-Type: image/jpeg CRLF CRLF, then
            // the bytes and CRLF, then --B-- CRLF. With no parts, only this line is written.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)
            dos.flush()
        } catch (e: IOException) {
            // On a write failure the exception is only logged, and the bytes written so far are
            // still returned as the body.
            Helper.logExecptionStackTrace(e)
        }

        return bos.toByteArray()
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        return try {
            // The whole response passes through unchanged; only the cache entry is derived from
            // its headers.
            Response.success(response, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: Exception) {
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: NetworkResponse) {
        mListener.onResponse(response)
    }

    @Throws(IOException::class)
    private fun writeDataPart(dos: DataOutputStream, name: String, dataPart: DataPart) {
        dos.writeBytes(twoHyphens + boundary + lineEnd)
        // writeBytes keeps only the low eight bits of each char, so the name and file name go out
        // intact only when they are ASCII. A null fileName falls back to the part name.
        dos.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + (dataPart.fileName ?: name) + "\"" + lineEnd)
        // A null or empty type leaves out the Content-Type line, and the part's headers end
        // directly with the blank line.
        if (!dataPart.type.isNullOrEmpty()) {
            dos.writeBytes("Content-Type: " + dataPart.type + lineEnd)
        }
        dos.writeBytes(lineEnd)
        // A null content still produces an empty part, framed by the header block and the trailing
        // CRLF.
        dataPart.content?.let { dos.write(it) }
        dos.writeBytes(lineEnd)
    }
}
