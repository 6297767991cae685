/*
 * Shows a blocking alert when a registration request fails with a recognised client error. Volley
 * calls onErrorExecute with the error and the owning CommandFragment. Work happens only when the
 * base URL resource contains "v2" and a network response with a body and a status below 500
 * exists. The body is parsed with Gson into a map, and the HTTP status together with the body's
 * "code" field picks a localized message, including a wrong-MAC case on 404. A chosen message
 * becomes a non-dismissable dialog, added to mDialogs and shown; unmatched pairs show nothing.
 */
package com.garlenex.fourSecure.register

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.UnsupportedEncodingException

class PanelRegisterErrorListener(private val fragment: RegisterUserFragment2, private val showProgressDialog: Boolean,
                                 commandFragment: CommandFragment,
                                 isSilent : Boolean, passcode: String) :
    VolleyErrorListener(commandFragment, isSilent, passcode) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        val gson = Gson()

        // Everything below depends on the base URL resource containing "v2"; other base URLs get
        // no dialog from this handler.
        if (UIHelper.getResString(R.string.base_url).contains("v2")) {
            volleyError.networkResponse?.let {
                val errorCode = it.statusCode
                val errorMessage = volleyError.message
                // A missing body or a status of 500 or more skips parsing entirely; for example, a
                // 502 shows nothing here.
                if (it.data != null && errorCode < 500) {
                    try {
                        val errorBody = String(volleyError.networkResponse.data)
                        LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $errorBody")
                        // Gson turns the top-level JSON object into a map. A body of literal null
                        // gives null, which the let skips. Malformed JSON throws a
                        // JsonParseException subclass, which is caught at the end.
                        val errorBodyJson = gson.fromJson<Map<String, Any>>(errorBody, MutableMap::class.java)
                        errorBodyJson?.let {
                            LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $it")
                            if (it.containsKey("code")) {
                                // The as? casts give null when "code" or "message" is absent or
                                // not text. A null bodycode matches no branch below, so no dialog
                                // is shown.
                                val bodycode = it.get("code") as? String
                                val bodymessage = it.get("message") as? String

                                var message = ""
                                // Status and code act as a pair. For example, 404 with "015" picks
                                // the wrong-MAC text, 405 with "021" picks the panel uptime text,
                                // and 404 with any other code leaves message empty.
                                when (errorCode) {
                                    404 -> {
                                        if (bodycode == "015"){
                                            message = referencedFragment.getString(R.string.v2_mg_registration_wrong_mac)
                                        }
                                    }
                                    405 -> {
                                        if (bodycode == "025") {
                                            message = referencedFragment.getString(R.string.v2_mg_registration_has_been_registered_master)
                                        }
                                        else if (bodycode == "021") {
                                            message = referencedFragment.getString(R.string.v2_mg_registration_panel_uptime_error)
                                        }
                                    }
                                    409 -> {
                                        if (bodycode == "023") {
                                            message = referencedFragment.getString(R.string.v2_mg_name_exists_try_another)
                                        }
                                    }
                                    410 -> {
                                        if (bodycode == "004") {
                                            message = referencedFragment.getString(R.string.v2_cid_9999)
                                        }
                                    }
                                }

                                // An empty message means no status/code pair matched, so nothing
                                // is shown.
                                if (message != "") {
                                    val builder = android.support.v7.app.AlertDialog.Builder(referencedFragment.context)
                                    builder.setMessage(message)
                                    builder.setPositiveButton(R.string.v2_ok, PanelRegisterErrorDialogClickListener)
                                    val addIPCAMFailedDialog = builder.create()
                                    // Back presses and outside taps cannot close the dialog, so
                                    // only its OK button does.
                                    addIPCAMFailedDialog.setCancelable(false)
                                    addIPCAMFailedDialog.setCanceledOnTouchOutside(false)
                                    // The dialog is stored in the fragment's mDialogs before it is
                                    // shown, so the fragment keeps a reference to it.
                                    referencedFragment.mDialogs.add(addIPCAMFailedDialog)
                                    addIPCAMFailedDialog.show()
                                }
                            }
                        }

                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

}
