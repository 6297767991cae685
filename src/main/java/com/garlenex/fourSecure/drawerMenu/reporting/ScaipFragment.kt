/*
 * Lets the user view and edit a SCAIP registration: account number, default phone number, and a
 * server given as host with an optional port. Each time the fragment resumes, it sends a SCAIP_GET
 * command, and ResponseListener fills the fields and stores a Scaip model from the reply. Save
 * sends SCAIP_REGISTER, and PostResponseListener closes the activity when the server accepts it.
 * Both commands share ErrorListener. The edit fields are lateinit and assigned in onCreateView, so
 * the click handlers and listeners depend on the view having been created first.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Scaip

import org.json.JSONException
import org.json.JSONObject

class ScaipFragment : PollingCommandFragment() {

    private lateinit var mAccountNoEditText: EditText
    private lateinit var mServerEditText: EditText
    private lateinit var mServerPortEditText: EditText
    private lateinit var mPhoneNoeditText: EditText
    private lateinit var mSaveBtn: Button
    private lateinit var mCancelBtn: Button


    /**
     * Holds the values from the most recent successful SCAIP_GET reply and stays null until one
     * arrives.
     */
    var mScaip: Scaip? = null


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_scaip, container, false)

        mSaveBtn = v.findViewById(R.id.btn_save)
        mSaveBtn.setOnClickListener {
            // Only these three fields must be non-empty, and the port field is not checked. If any
            // of the three is empty, the click does nothing and shows no message. The fields are
            // assigned further down, which works because a click can only happen after
            // onCreateView returns.
            if (mAccountNoEditText.text.isNotEmpty() &&
                    mPhoneNoeditText.text.isNotEmpty() &&
                    mServerEditText.text.isNotEmpty()
            ){

                val params = JSONObject()
                try {
                    params.put("scaip_no",mAccountNoEditText.text)
                    params.put("default_phone_number",mPhoneNoeditText.text)

                    // The server field holds "host[:port]"
                    val server = mServerEditText.text
                    var dataSplit = server.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    params.put("server_ip",dataSplit[0])
                    if(dataSplit.size > 1)
                        params.put("server_port",dataSplit[1])
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                sendRESTCommand(
                        HomePortalCommands.SCAIP_REGISTER,
                        GlobalInfo.sToken,
                        params,
                        PostResponseListener(this, true),
                        ErrorListener(this, true), true, null)
            }
        }
        mCancelBtn = v.findViewById(R.id.btn_cancel)
        mCancelBtn.setOnClickListener{
            finishCurrentActivity()
        }

        mAccountNoEditText = v.findViewById(R.id.account_no_editText)
        mPhoneNoeditText = v.findViewById(R.id.phone_number_editText)

        mServerEditText = v.findViewById(R.id.server_editText)
        mServerPortEditText = v.findViewById(R.id.port_editText)
        return v
    }


    /**
     * Reloads from the server on every resume, so any unsaved edits are replaced by the stored
     * values.
     */
    override fun onResume() {
        super.onResume()
        initData()
    }


    private fun initData(){
        val params = JSONObject()
        sendRESTCommand(
                HomePortalCommands.SCAIP_GET,
                GlobalInfo.sToken,
                params,
                ResponseListener(this, true),
                ErrorListener(this, true), true, null)
    }

    private class ResponseListener(
            outerclass: CommandFragment,
            mShowProgressDialog: Boolean
    ) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {
                val fragment = referencedFragment as ScaipFragment

                try {
                    val data = responseJsonObject.getJSONObject("data")
                    if(data != null){

                        // All values are read before any field is touched, so a missing key throws
                        // before anything changes. The fields and mScaip then keep their old
                        // contents.
                        val no = data.getString("scaip_no")
                        val pNO = data.getString("default_phone_number")

                        val act = data.getString("activate")

                        val serverID = data.getString("server_ip")
                        val serverPort = data.getString("server_port")

                        fragment.mScaip = Scaip(no,pNO,act,serverID,serverPort)

                        fragment.mAccountNoEditText.setText(no)
                        fragment.mPhoneNoeditText.setText(pNO)
                        if(serverPort.isNotEmpty()){
                            fragment.mServerEditText.setText(serverID + ":"+serverPort)
                        }else {
                            fragment.mServerEditText.setText(serverID)
                        }
                        fragment.mServerPortEditText.setText(serverPort)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }



            }
        }
    }

    private class PostResponseListener(
            outerclass: CommandFragment,
            mShowProgressDialog: Boolean
    ) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {
                val fragment = referencedFragment as ScaipFragment
                // Runs only when checkCommandResponseAndShowServerErrorToast accepts the reply. On
                // a rejected reply the screen stays open.
                fragment.finishCurrentActivity()
            }
        }
    }

    private class ErrorListener(
            outerclass: CommandFragment,
            mShowProgressDialog: Boolean
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.SCAIP_GET) {
        /**
         * Used for both the get and register commands. Apart from what the base class does, a
         * failure here only writes a debug log line.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.d("climax.4secure", "Command error ")
        }
    }

    companion object {
        /**
         * Takes no arguments. All of the screen's data comes from the SCAIP_GET call made in
         * onResume.
         */
        fun newInstance(): ScaipFragment {
            val fragment = ScaipFragment()
            return fragment
        }
    }

}
