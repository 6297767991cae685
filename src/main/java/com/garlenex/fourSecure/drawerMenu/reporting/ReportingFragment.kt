/*
 * Shows the reporting settings: two buttons open ContactActivity and ScaipActivity, and a switch
 * turns SCAIP reporting on or off. The flag lives in bEnabled, which onResume reloads from
 * SharedPreferencesHelper (default true) and pushes to the switch through updateUI; each tap flips
 * it and saves it at once. After that, onResume sends SCAIP_GET, and ResponseListener parses the
 * reply's "data" object into mScaip.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.models.Scaip
import org.json.JSONException
import org.json.JSONObject

/**
 * Reporting Fragment
 */
class ReportingFragment : PollingCommandFragment() {

    /**
     * Mirrors the switch and the stored SCAIP flag; the initial true matches the default that
     * onResume reads, and onResume overwrites it on every resume.
     */
    private var bEnabled: Boolean = true
    /**
     * Stays null until a SCAIP_GET reply is parsed; a later failed parse keeps the previous value.
     */
    var mScaip: Scaip? = null

    private lateinit var mSCAIPToggle: SwitchCompat

    private lateinit var mContactBtn: View
    private lateinit var mSCAIPtBtn: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_settings_reporting, container, false)


        mContactBtn = v.findViewById<View>(R.id.contact_button)
        mContactBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {

                var intent2 = Intent(context, ContactActivity::class.java)
                startActivity(intent2)

            }

        })

        mSCAIPtBtn = v.findViewById<View>(R.id.scaip_button)
        mSCAIPtBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {

                var intent2 = Intent(context, ScaipActivity::class.java)
                startActivity(intent2)

            }

        })

        // toggle SCAIP reporting on or off

        mSCAIPToggle = v.findViewById(R.id.toggle) as SwitchCompat


        // A click listener, not a checked-change listener, so only user taps flip and save the
        // flag; the setChecked call in updateUI does not land here. Example: stored true, switch
        // shown on, one tap turns it off, sets bEnabled to false and saves false.
        mSCAIPToggle.setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View?) {
                // Flips the local copy rather than reading the switch, which works because
                // updateUI set the switch from this same value.
                bEnabled = !bEnabled

                var shared = SharedPreferencesHelper(context)
                shared.putSCAIPEnable(bEnabled)
            }

        })




        return v
    }

    override fun onResume() {
        super.onResume()


        var shared = SharedPreferencesHelper(context)
        bEnabled = shared.getSCAIPEnable(true)



        // The switch is set from local storage before the network request, so it does not wait on
        // the server.
        updateUI()

        initData()
    }

    fun updateUI() {
        mSCAIPToggle.setChecked(bEnabled)


    }


    companion object {

        /* Factory method */
        fun newInstance(): ReportingFragment {

            val fragment: ReportingFragment = ReportingFragment()



            return fragment
        }
    }

    private fun initData() {

        // create the body
        val params = JSONObject()

        // Sends an empty JSON body with the global token, and both listeners get true for their
        // mShowProgressDialog argument.
        sendRESTCommand(
                HomePortalCommands.SCAIP_GET,
                GlobalInfo.sToken,
                params,
                ReportingFragment.ResponseListener(this, true),
                ReportingFragment.ErrorListener(this, true),
                true,
                null)

    }

    private class ResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            // Only a reply that this inherited check accepts is parsed; otherwise nothing here
            // changes.
            val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {

                val fragment = referencedFragment as ReportingFragment
                try {
                    // A missing "data" object or any of the five keys below throws JSONException,
                    // which is caught so that mScaip keeps its earlier value.
                    var data = responseJsonObject.getJSONObject("data")

                    if (data != null) {
                        var no = data.getString("scaip_no")
                        var pNO = data.getString("default_phone_number")
                        var act = data.getString("activate")
                        var serverID = data.getString("server_ip")
                        var serverPort = data.getString("server_port")

                        // All five values are kept as strings and passed in this order to the
                        // Scaip constructor.
                        fragment.mScaip = Scaip(no, pNO, act, serverID, serverPort )
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private class ErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.SCAIP_GET) {
        /**
         * Only logs; bEnabled and the switch come from local storage, so a failed fetch leaves
         * them as they are.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.d("climax.4secure", "Command error ")
        }
    }

    private class EnableResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {

                val fragment = referencedFragment as ReportingFragment
                fragment.bEnabled = !fragment.bEnabled

            }
        }
    }

    private class EnableErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.SCAIP_GET) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.d("climax.4secure", "Command error ")

            val fragment = referencedFragment as ReportingFragment
            fragment.mSCAIPToggle.setChecked(fragment.bEnabled)

        }
    }


}
