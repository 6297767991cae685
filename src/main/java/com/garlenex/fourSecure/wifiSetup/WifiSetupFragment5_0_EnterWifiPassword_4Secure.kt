/*
 * A Wi-Fi setup wizard step that sends the chosen network's SSID, auth mode, encryption type and
 * password to the device in two POST commands, connect and then save. After a successful save it
 * either sends a reset command or moves to the device-naming screen. setWifiAP must be called
 * before the view is created, because onCreateView reads mWifiAP straight away. A hidden scan
 * fragment is added when the view is created and acts as a loading overlay: it is shown before
 * each send and hidden on failure or after the reset reply. Every request is tagged with
 * mTagString and cancelled in onPause.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VDPCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment5_0_EnterWifiPassword_4Secure : CommandFragment() {

    /**
     * Target of the Back button, and of Cancel in the failure dialog in custom mode; while null,
     * both do nothing.
     */
    private var mPreviousFragment: Fragment? = null
    /**
     * When true, the password comes from mWifiAP.wifipassword instead of the text field, and the
     * connect command is sent from onCreateView without waiting for Next.
     */
    private var mCustomWifi = false

    /**
     * Used only as an overlay: onCreateView adds it hidden to fragment_container, so it must exist
     * before show or hide is called.
     */
    lateinit private var mWaitingCursorFragment: WifiSetupFragment3_VDPScan
    lateinit private var mNextButton: Button
    lateinit private var mPasswordEditText: EditText
    /**
     * Lateinit with no default, so reading ssid in onCreateView throws
     * UninitializedPropertyAccessException unless setWifiAP ran first.
     */
    lateinit private var mWifiAP: WifiAP
    lateinit private var mSelectedAP: TextView
    lateinit private var mVolleyClient: VolleyClient

    companion object {

        fun newInstance(): WifiSetupFragment5_0_EnterWifiPassword_4Secure {
            return WifiSetupFragment5_0_EnterWifiPassword_4Secure()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Each queued request gets a 15000 ms initial timeout and 3 retries with the default
        // backoff, so one command can reach the device up to four times. Caching is off, and the
        // tag lets onPause cancel everything this screen sent.
        mVolleyClient = object : VolleyClient(context) {
            override fun <T> addToRequestQueue(req: Request<T>) {
                req.retryPolicy = DefaultRetryPolicy(15000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                req.setShouldCache(false)
                req.tag = mTagString
                requestQueue.add<T>(req)
            }
        }

        // Configured with the connect loading message and committed hidden, so later transactions
        // only need to toggle its visibility.
        mWaitingCursorFragment = WifiSetupFragment3_VDPScan()
        mWaitingCursorFragment.setDoOperation(false)
        mWaitingCursorFragment.setDescription(getString(R.string.v2_wifi_wizard_device_connect_to_wifi_loading_message))
        val fm = requireActivity().supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction
                .add(R.id.fragment_container,mWaitingCursorFragment)
                .hide(mWaitingCursorFragment).commit()


        val v = inflater.inflate(R.layout.fragment_wifi_setup5, container, false)

        mNextButton = v.findViewById(R.id.next_button) as Button
        // Starts enabled; the watcher below only re-checks the field once its text changes.
        mNextButton.isEnabled = true
        val mBackButton = v.findViewById(R.id.back_button) as Button
        mSelectedAP = v.findViewById(R.id.selected_wifi_name) as TextView
        mPasswordEditText = v.findViewById(R.id.password_text_field) as EditText
        val mStepsDots = v.findViewById(R.id.steps_indicator) as CircleIndicator

        // Appends the SSID to the label text from the layout, separated by one space.
        mSelectedAP.text = mSelectedAP.text.toString() + " " + mWifiAP.ssid

        // The overlay is shown before the request is queued, and failToConnectToWifiAP hides it
        // again on any failure.
        mNextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showWaitingCursorFragment()
                doSetVDPWifiPassword()
            }
        })

        mBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                if (mPreviousFragment != null) {
                    val activity = activity as SingleFragmentActivity
                    UIHelper.replaceFragmentWithAnimationBack(activity, mPreviousFragment!!)
                }
            }
        })

        // Keeps Next enabled only while the field is non-empty, so deleting the last character
        // disables it.
        mPasswordEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                mNextButton.isEnabled = charSequence.length > 0
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })


        // Custom mode needs no user input, so the connect step starts as soon as the view exists.
        if (mCustomWifi) {
            showWaitingCursorFragment()
            doSetVDPWifiPassword()
        }

        setStepDotsCount(mStepsDots)


        return v
    }

    override fun onPause() {
        super.onPause()
        // Cancelling by tag stops replies from reaching this fragment's callbacks after it pauses.
        mVolleyClient.cancelAllRequests(mTagString)
    }

    fun setWifiAP(wifiAP: WifiAP) {
        mWifiAP = wifiAP
    }

    fun setCustomWifi(customwifi: Boolean) {
        mCustomWifi = customwifi
    }

    fun setPreviousFragment(previousFragment: Fragment) {
        mPreviousFragment = previousFragment
    }

    /**
     * Builds form parameters with ip_way "2" and default_key_id "0", and puts the password in both
     * wpapsk and key. It then posts ACTION_WIRELESS_CONNECT. A result of 1 moves on to
     * doSaveVDPCondition; any other result, a body that is not JSON, a missing result key or a
     * network error ends in failToConnectToWifiAP. The as String casts throw if a WifiAP field is
     * null.
     */
    private fun doSetVDPWifiPassword() {
        val params = HashMap<String, String>()
        params["ip_way"] = "2"
        params["ssid"] = mWifiAP.ssid as String
        params["auth_mode"] = mWifiAP.authMode as String
        params["encryp_type"] = mWifiAP.encryptType as String
        params["default_key_id"] = "0"

        if (mCustomWifi) {
            params["wpapsk"] = mWifiAP.wifipassword as String
            params["key"] = mWifiAP.wifipassword as String
        } else {
            params["wpapsk"] = mPasswordEditText.text.toString()
            params["key"] = mPasswordEditText.text.toString()
        }


        val request = Command.makePostStringRequest(VDPCommands.VDP_COMMAND_PREFIX,
                VDPCommands.ACTION_WIRELESS_CONNECT, null, params, Response.Listener { response ->
            LogUtils.d("climax.4secure", "Command response: " + response)

            try {
                // getInt throws JSONException when the key is absent or not numeric, and the catch
                // below handles that case.
                if (JSONObject(response).getInt("result") == 1) {
                    doSaveVDPCondition()
                    LogUtils.i("climax.4secure", "[VDP_WIRELESS_SETUP] set wifi config succeeded")
                } else
                    failToConnectToWifiAP()
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
                failToConnectToWifiAP()
            }
        }, Response.ErrorListener {
            failToConnectToWifiAP()
        })

        mVolleyClient.addToRequestQueue(request)
    }

    /**
     * Hides the overlay and shows a dialog that cannot be cancelled. Retry restarts from the
     * connect step, even when the save step was the one that failed. Cancel clears the field, and
     * only in custom mode returns to mPreviousFragment.
     */
    private fun failToConnectToWifiAP() {
        hideWaitingCursorFragment()
        val builder = AlertDialog.Builder(context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_wifi_wizard_device_connect_to_wifi_error)
        builder.setPositiveButton(R.string.v2_retry) { dialog, which ->
            showWaitingCursorFragment()
            doSetVDPWifiPassword()
        }
        builder.setNegativeButton(R.string.v2_cancel) { dialog, which ->
            mPasswordEditText.setText("")
            if (mCustomWifi) {
                if (mPreviousFragment != null) {
                    val activity = activity as SingleFragmentActivity
                    UIHelper.replaceFragmentWithAnimationBack(activity, mPreviousFragment!!)
                }
            }
        }
        val alert = builder.create()
        alert.setCancelable(false)

        // The dialog is recorded in the inherited mDialogs list before it is shown.
        mDialogs.add(alert)
        alert.show()

    }

    /**
     * Sends the same parameters as doSetVDPWifiPassword, but posts ACTION_WIRELESS_POST. It runs
     * only after the connect command has returned result 1.
     */
    private fun doSaveVDPCondition() {

        val params = HashMap<String, String>()
        params["ip_way"] = "2"
        params["ssid"] = mWifiAP.ssid as String
        params["auth_mode"] = mWifiAP.authMode as String
        params["encryp_type"] = mWifiAP.encryptType as String
        params["default_key_id"] = "0"

        if (mCustomWifi) {
            params["wpapsk"] = mWifiAP.wifipassword as String
            params["key"] = mWifiAP.wifipassword as String
        } else {
            params["wpapsk"] = mPasswordEditText.text.toString()
            params["key"] = mPasswordEditText.text.toString()
        }

        val request = Command.makePostStringRequest(VDPCommands.VDP_COMMAND_PREFIX,
                VDPCommands.ACTION_WIRELESS_POST, null, params, Response.Listener { response ->
            LogUtils.d("climax.4secure", "Command response: " + response)

            try {
                if (JSONObject(response).getInt("result") == 1) {
                    // Reset happens only when the host activity's mSource is LOGIN and the app
                    // type is _4Secure or _4Both. For example, _4Both entered from LOGIN resets,
                    // while _4Both from any other source goes to the naming screen. The cast
                    // throws if the host is not a WifiSetupActivity.
                    if(AppType.getCurrent()==AppType._4Secure && (activity as WifiSetupActivity).mSource== WifiSetupActivity.ENTER_SOURCE.LOGIN)
                    {
                        doResetVDP()

                    }

                    else if(AppType.getCurrent()==AppType._4Both && (activity as WifiSetupActivity).mSource== WifiSetupActivity.ENTER_SOURCE.LOGIN)
                    {
                        doResetVDP()
                    }

                    else
                    {
                        UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, WifiSetupFragment5_5_EnterDeviceName.newInstance())

                    }



                } else
                    failToConnectToWifiAP()

            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
                failToConnectToWifiAP()
            }
        }, Response.ErrorListener { error ->
            VolleyClient.handleVolleyClientError(VDPCommands.ACTION_WIRELESS_POST, error)
            failToConnectToWifiAP()
        })

        mVolleyClient.addToRequestQueue(request)
    }

    /**
     * Uses a fade transition; hideWaitingCursorFragment mirrors this with hide().
     */
    private fun showWaitingCursorFragment() {
        val fm = requireActivity().supportFragmentManager
        val transaction = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction
                .show(mWaitingCursorFragment).commit()
    }

    private fun hideWaitingCursorFragment() {
        val fm = requireActivity().supportFragmentManager
        val transaction = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction
                .hide(mWaitingCursorFragment).commit()
    }



    /**
     * Sends ACTION_RESET with an empty JSON body. The listeners are built with this fragment and
     * false, and get it back as referencedFragment. Unlike the two POST steps, a failed reset
     * never opens the retry dialog: on a non-1 result, a JSON error or a network error it only
     * hides the overlay.
     */
    private fun doResetVDP() {

        val params = JSONObject()
        val request = Command.makeCommandRequest(VDPCommands.VDP_COMMAND_PREFIX,
                VDPCommands.ACTION_RESET, null, params,
                object : VolleyResponseListener(this@WifiSetupFragment5_0_EnterWifiPassword_4Secure, false) {

                    override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {
                        LogUtils.d("climax.4secure", "Command response: " + response)

                        var fragment = referencedFragment as WifiSetupFragment5_0_EnterWifiPassword_4Secure

                        try {
                            if (response!!.getInt("result") == 1) {
                                LogUtils.i("climax.4secure", "[VDP_WIRELESS_SETUP] reset VDP succeeded")
                                // Navigation uses the outer fragment's activity, not the
                                // referencedFragment passed to the callback.
                                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, WifiSetupFragment6_Finished.newInstance())
                            }

                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }

                        // Runs whether or not the result was 1, including after a JSONException.
                        fragment.hideWaitingCursorFragment()
                    }

                },
                object : VolleyErrorListener(this@WifiSetupFragment5_0_EnterWifiPassword_4Secure, false, VDPCommands.ACTION_RESET) {

                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                        var fragment = referencedFragment as WifiSetupFragment5_0_EnterWifiPassword_4Secure
                        fragment.hideWaitingCursorFragment()
                    }
                })

        mVolleyClient.addToRequestQueue(request)
    }


    /**
     * Sets the wizard's dot count and current position. _4Both uses position 3 and every other app
     * type uses position 2, and sXML_Version 6 removes one dot from each case. For example, _4Both
     * with version 6 gives 5 dots at position 3, and another app type with version 5 gives 5 dots
     * at position 2.
     */
    private fun setStepDotsCount(stepdots : CircleIndicator)
    {
        if(AppType.getCurrent()==AppType._4Both)
        {
            if(GlobalInfo.sXML_Version!=6)
            {
                stepdots.setCount(6)
                stepdots.setCurrent(3)
            }
            else
            {
                stepdots.setCount(5)
                stepdots.setCurrent(3)
            }
        }
        else
        {
            if(GlobalInfo.sXML_Version!=6)
            {
                stepdots.setCount(5)
                stepdots.setCurrent(2)
            }
            else
            {
                stepdots.setCount(4)
                stepdots.setCurrent(2)
            }
        }
    }


}
