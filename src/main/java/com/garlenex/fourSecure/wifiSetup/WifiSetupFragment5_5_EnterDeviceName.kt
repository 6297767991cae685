/*
 * Collects a device name, posts it with the panel MAC as a learn command, and on a result of 1
 * sends a reset command before moving on to the finished step. A scan-step fragment is added
 * hidden when the view is created and is shown as a waiting overlay while the requests run. It is
 * hidden again when learning fails, when the reset request errors, or after any reset response.
 * Every request is tagged with mTagString so that onPause can cancel the requests still pending.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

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

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment5_5_EnterDeviceName: CommandFragment() {

    companion object {
        fun newInstance(): WifiSetupFragment5_5_EnterDeviceName {
            return  WifiSetupFragment5_5_EnterDeviceName()
        }
    }

    private lateinit var mNextButton: Button

    private lateinit var mVolleyClient: VolleyClient

    private lateinit var mDeviceNameEditText: EditText
    private lateinit var mWaitingCursorFragment: WifiSetupFragment3_VDPScan

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Each request gets a 15000 ms timeout and up to 3 retries. Volley's default policy adds
        // timeout × multiplier after each try, so with 1.0 the attempts wait 15, 30, 60 and 120
        // seconds. Caching is off, and the tag is what cancelAllRequests in onPause matches.
        mVolleyClient = object : VolleyClient(context) {

            override fun<T> addToRequestQueue(req: Request<T>) {
                req.retryPolicy =
                    DefaultRetryPolicy(
                        15000,
                        3,
                        1.0f
                    )
                req.setShouldCache(false)
                req.setTag(mTagString)
                requestQueue.add(req)
            }
        }

        // This scan-step instance, given the loading description, is the overlay that
        // showWaitingCursorFragment and hideWaitingCursorFragment toggle.
        mWaitingCursorFragment = WifiSetupFragment3_VDPScan()
        mWaitingCursorFragment.setDoOperation(false)
        var description: String = getString(R.string.v2_wifi_wizard_learning_loading_message)
        mWaitingCursorFragment.setDescription(description)

        // The overlay is added and hidden in one transaction, so it is attached before any show or
        // hide call uses it. This runs on every onCreateView.
        requireActivity().supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, mWaitingCursorFragment)
            .hide(mWaitingCursorFragment).commit()

        val v = inflater.inflate(R.layout.fragment_wifi_setup5_5, container, false)

        mDeviceNameEditText = v.findViewById(R.id.name_text_field)
        mNextButton = v.findViewById(R.id.next_button)
        // The button starts disabled and is only enabled by the text watcher below, so an empty
        // name cannot be sent.
        mNextButton.isEnabled = false
        val mStepDots = v.findViewById<CircleIndicator>(R.id.steps_indicator)


        mNextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showWaitingCursorFragment()
                doLearnDevice()
            }
        })

        mDeviceNameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // For example, typing one character enables Next, and clearing the field back to
            // length 0 disables it again.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                mNextButton.isEnabled = charSequence.length > 0
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        setStepDotsCount(mStepDots)

        return v
    }

    override fun onPause() {
        super.onPause()
        // Cancelling by tag stops Volley from delivering responses for this screen's requests
        // after it is paused.
        mVolleyClient.cancelAllRequests(mTagString)
    }

    /**
     * The name is sent as form parameters, and the reply arrives as a raw string that is parsed as
     * JSON. A result of 1 leads to doResetVDP, while any other result or a network error goes to
     * failToLearnDevice. A malformed reply only logs its stack trace.
     */
    private fun doLearnDevice() {

        val params = HashMap<String, String>()
        // The panel MAC comes from shared global state. The name is sent exactly as typed, with no
        // trimming.
        params["panel_mac"] = GlobalInfo.sMacID
        params["dev_name"] = mDeviceNameEditText.text.toString()

        val request = Command.makePostStringRequest(
            VDPCommands.VDP_COMMAND_PREFIX,
            VDPCommands.ACTION_DO_LEARN,
            null,
            params,
            Response.Listener { result ->
                LogUtils.d("climax.4secure", "Command response: $result")
                try {
                    val resultJson = JSONObject(result)
                    val res = resultJson.getInt("result")
                    if (res == 1) {
                        doResetVDP()
                        LogUtils.i(
                            "climax.4secure",
                            "[VDP_WIRELESS_SETUP] add to panel succeeded"
                        )
                    }else{
                        failToLearnDevice();
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            },
            Response.ErrorListener { error ->
                VolleyClient.handleVolleyClientError(
                    VDPCommands.ACTION_DO_LEARN,
                    error
                )
                failToLearnDevice();
            }
        )

        mVolleyClient.addToRequestQueue(request)
    }

    /**
     * The dialog cannot be cancelled, so its reconnect button is the only way out. That button
     * replaces this screen with a new scan-step fragment. The dialog is also recorded in mDialogs,
     * which is inherited from CommandFragment.
     */
    private fun failToLearnDevice() {
        hideWaitingCursorFragment()

        // show error message
        val builder = AlertDialog.Builder(context)
        builder.setTitle("")
            .setMessage(R.string.v2_wifi_wizard_learning_error)
            .setPositiveButton(R.string.v2_wifi_wizard_reconnect,
                DialogInterface.OnClickListener { dialog, which ->
                    UIHelper.replaceFragmentWithAnimationBack(
                        activity as SingleFragmentActivity,
                        WifiSetupFragment3_VDPScan.newInstance())
                })
        val dialog = builder.create()
        dialog.setCancelable(false)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Sends an empty JSON body. The listeners get this fragment as their reference and cast it
     * back to reach hideWaitingCursorFragment.
     */
    private fun doResetVDP() {
        val params = JSONObject()
        val request = Command.makeCommandRequest(
            VDPCommands.VDP_COMMAND_PREFIX,
            VDPCommands.ACTION_RESET,
            null,
            params,
            object : VolleyResponseListener(
                this, false
            ) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    LogUtils.d(
                        "climax.4secure",
                        "Command response: $responseJsonObject"
                    )
                    // This cast holds because the listener above was built with this fragment as
                    // its reference.
                    val fragment = referencedFragment as WifiSetupFragment5_5_EnterDeviceName
                    try {
                        val res = responseJsonObject.getInt("result")
                        if (res == 1) {
                            LogUtils.i(
                                "climax.4secure",
                                "[VDP_WIRELESS_SETUP] reset VDP succeeded"
                            )
                            // Moves to the finished step only when result is exactly 1. Any other
                            // value keeps the user on this screen.
                            UIHelper.replaceFragmentWithAnimationNext(
                                activity as SingleFragmentActivity,
                                WifiSetupFragment6_Finished.newInstance()
                            )
                        }
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                    // Runs after every response, whether it succeeded, returned another result, or
                    // failed to parse, so the overlay is never left up after a reply.
                    fragment.hideWaitingCursorFragment()
                }

            },
            object : VolleyErrorListener(
                this@WifiSetupFragment5_5_EnterDeviceName, false,
                VDPCommands.ACTION_RESET
            ) {
                // A reset error only hides the overlay. Unlike a learn failure, it shows no
                // dialog.
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                    val fragment = referencedFragment as WifiSetupFragment5_5_EnterDeviceName
                    fragment.hideWaitingCursorFragment()
                }
            })

        mVolleyClient.addToRequestQueue(request)
    }


    /**
     * Both helpers commit a fade transaction on the activity's fragment manager, so they need the
     * fragment to still be attached to an activity.
     */
    private fun showWaitingCursorFragment() {
        requireActivity().supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .show(mWaitingCursorFragment).commit()
    }

    private fun hideWaitingCursorFragment() {
        requireActivity().supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .hide(mWaitingCursorFragment).commit()
    }

    /**
     * The dot count reflects how many steps the wizard has. The _4Both app type has one extra
     * step, and XML version 6 has one step fewer. For example, _4Both with version 5 gives 6 dots
     * at position 4, and another type with version 6 gives 4 dots at position 3.
     */
    private fun setStepDotsCount(stepdots: CircleIndicator) {
        when (AppType.current) {
            AppType._4Both -> {
                if (GlobalInfo.sXML_Version != 6) {
                    stepdots.count = 6
                    stepdots.current = 4
                } else {
                    stepdots.count = 5
                    stepdots.current = 4
                }
            }
            else -> {
                if (GlobalInfo.sXML_Version != 6) {
                    stepdots.count = 5
                    stepdots.current = 3
                } else {
                    stepdots.count = 4
                    stepdots.current = 3
                }
            }
        }
    }
}
