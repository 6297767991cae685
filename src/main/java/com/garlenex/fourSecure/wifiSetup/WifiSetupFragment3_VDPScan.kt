/*
 * Runs one step of a Wi-Fi setup wizard: it optionally joins the phone to a device's open access
 * point, waits until that link is usable, asks the device for its site-survey list of access
 * points, and hands that list to the next wizard fragment. onResume picks the path. If an AP was
 * set, connectPhoneWifiToVDP_AP adds or enables a profile and polls once a second; on success it
 * calls doGetWifiScannedResult. Otherwise, if mDoOperation is set, the scan is requested directly.
 * Failures raise non-cancelable dialogs that offer a retry or a return to the manual-connection
 * fragment. Setters must run before onResume, and onCreateView must run before any request is
 * sent.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VDPCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter

import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Callers configure the instance through setmAutoScannedWifiAP, setDoOperation and setDescription
 * before it is shown.
 */
class WifiSetupFragment3_VDPScan : CommandFragment() {
    /**
     * Passed to Volley as maxNumRetries, so each request gets one retry: up to two attempts, each
     * starting from the 15000 ms timeout.
     */
    private val HTTP_POST_RETRY_TIMES: Int = 1
    /**
     * Number of one-second poll ticks before the connection attempt is treated as failed.
     */
    private val PHONE_CONNECTION_AVAIBLE_WAIT_TIMES: Int = 20
    /**
     * When non-null, onResume joins the phone to this AP before scanning, and mDoOperation is
     * ignored.
     */
    internal var mAutoScannedWifiAP: WifiAP? = null
    /**
     * An empty value keeps the layout's own description text.
     */
    private var mDescription: String = ""
    /**
     * Only consulted when no AP is set; false means resuming shows the spinner and sends nothing.
     */
    private var mDoOperation: Boolean = true
    /**
     * Created in onCreateView; onPause and doGetWifiScannedResult dereference it with !!, so both
     * require the view to have been created.
     */
    private var mVolleyClient: VolleyClient? = null
    /**
     * Cancelled and cleared in onPause together with the reconnection timer.
     */
    private var mWaitForPhoneWifiFunctionalTimer: Timer? = null
    /**
     * Non-null only while polling; cleared on success, on timeout, on a restarted attempt and in
     * onPause.
     */
    internal var mWaitForPhoneReconnectionTimer: Timer? = null
    private var mWaitingCursor: ImageView? = null
    /**
     * Decremented on every tick and reset to 20 at the start of each connect attempt.
     */
    internal var mPhoneReconnectionWaitTimes = PHONE_CONNECTION_AVAIBLE_WAIT_TIMES
    fun setDoOperation(doOperation: Boolean) {
        mDoOperation = doOperation
    }

    companion object {
        fun newInstance(): WifiSetupFragment3_VDPScan {
            return WifiSetupFragment3_VDPScan()
        }
    }

    fun setmAutoScannedWifiAP(ap: WifiAP) {
        mAutoScannedWifiAP = ap
    }

    fun setDescription(s: String) {
        mDescription = s
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every request is tagged with mTagString so onPause can cancel them all in one call.
        // Caching is off so each scan reaches the device.
        mVolleyClient = object : VolleyClient(context) {
            override fun <T> addToRequestQueue(req: Request<T>) {
                req.retryPolicy = DefaultRetryPolicy(
                        15000,
                        HTTP_POST_RETRY_TIMES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                req.setShouldCache(false)
                req.tag = mTagString
                requestQueue.add(req)
            }
        }
        val v = inflater.inflate(R.layout.fragment_wifi_setup3, container, false)
        mWaitingCursor = v.findViewById(R.id.app_image_view)
        var description: TextView = v.findViewById(R.id.description)
        if (mDescription != "") {
            description.text = mDescription
        }
        return v
    }

    override fun onResume() {
        super.onResume()
        // The spinner is stopped only in the scan success listener.
        UIHelper.startAnimation(mWaitingCursor)
        DevicesCenter.getInstace().invalidateIPCams()
        // A set AP takes precedence; with no AP and mDoOperation false, nothing is requested.
        if (mAutoScannedWifiAP != null) {
            connectPhoneWifiToVDP_AP()
        } else if (mDoOperation) {
            doGetWifiScannedResult()
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling by tag stops Volley from delivering late responses, which would otherwise
        // replace fragments or open dialogs while paused.
        mVolleyClient!!.cancelAllRequests(mTagString)
        if (null != mWaitForPhoneReconnectionTimer) {
            mWaitForPhoneReconnectionTimer!!.cancel()
            mWaitForPhoneReconnectionTimer = null
        }
        if (null != mWaitForPhoneWifiFunctionalTimer) {
            mWaitForPhoneWifiFunctionalTimer!!.cancel()
            mWaitForPhoneWifiFunctionalTimer = null
        }
    }

    /**
     * Does nothing without an AP. Replacing any running timer keeps at most one poll alive, and
     * the counter restarts at 20 for each attempt, including retries from the dialog.
     */
    internal fun connectPhoneWifiToVDP_AP() {
        if (null != mAutoScannedWifiAP) {
            mPhoneReconnectionWaitTimes = PHONE_CONNECTION_AVAIBLE_WAIT_TIMES
            val intentFilter = IntentFilter()
            intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
            // Throws if the AP has a null SSID.
            setVDPAp(mAutoScannedWifiAP!!.ssid!!)
            if (mWaitForPhoneReconnectionTimer != null) {
                mWaitForPhoneReconnectionTimer!!.cancel()
                mWaitForPhoneReconnectionTimer = null
            }
            // Poll once a second until the phone is connected to the device AP or the wait times run out
            mWaitForPhoneReconnectionTimer = Timer()
            // Runs on the Timer's background thread with no initial delay. The first tick fires at
            // once, so 20 ticks bring the counter to 0 about 19 seconds after the start.
            mWaitForPhoneReconnectionTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    mPhoneReconnectionWaitTimes--
                    val manager = requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val wifiInfo = manager.connectionInfo
                    LogUtils.d("climax.4secure", "[WifiSetupFragment3_VDPScan][mWaitForPhoneReconnectionTimer] check WifiInfo, ssid = " + wifiInfo.ssid)
                    // WifiManager reports SSIDs wrapped in double quotes. Stripping them lets the
                    // value compare equal to the raw SSID; for example, "\"X\"" becomes X.
                    val strAP_SSID = wifiInfo.ssid.replace("\"", "")
                    // Connected means three things hold: the SSID matches, Wi-Fi is enabled, and
                    // the system reports an active connected network.
                    if (strAP_SSID == mAutoScannedWifiAP!!.ssid && manager.wifiState == WifiManager.WIFI_STATE_ENABLED && isNetworkAvailable()) {
                        // Stopping the timer first means the scan is requested from a single tick.
                        if (mWaitForPhoneReconnectionTimer != null) {
                            mWaitForPhoneReconnectionTimer!!.cancel()
                            mWaitForPhoneReconnectionTimer = null
                        }
                        LogUtils.d("climax.4secure", "[WifiSetupFragment3_VDPScan][connectPhoneWifiToVDP_AP] wait for 15 secs to actually  new wifi connection functional " + wifiInfo.ssid)
                        doGetWifiScannedResult()
                    }

                    // The attempt has run out of ticks; stop polling and ask the user what to do.
                    if (mPhoneReconnectionWaitTimes <= 0) {
                        if (null != mWaitForPhoneReconnectionTimer) {
                            mWaitForPhoneReconnectionTimer!!.cancel()
                            mWaitForPhoneReconnectionTimer = null
                        }
                        // Dialogs must be built on the UI thread. The null check skips the dialog
                        // when the fragment is no longer attached.
                        if (activity != null) requireActivity().runOnUiThread(object : Runnable {
                            override fun run() {
                                val alertDialogBuilder = AlertDialog.Builder(context)
                                alertDialogBuilder.setTitle("")
                                // set dialog message
                                alertDialogBuilder.setMessage(R.string.v2_wifi_wizard_device_connect_to_wifi_error)
                                // Restarts the whole connect attempt with a fresh counter.
                                alertDialogBuilder.setPositiveButton(R.string.v2_retry) { dialog, id ->
                                    connectPhoneWifiToVDP_AP()
                                }
                                // Returns the wizard to the manual-connection fragment, using the
                                // backward animation.
                                alertDialogBuilder.setNegativeButton(R.string.v2_wifi_wizard_manually_connect) { dialog, id ->
                                    requireActivity().supportFragmentManager.beginTransaction()
                                            .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                                            .replace(R.id.fragment_container, WifiSetupFragment2_LeaveAppDescription.newInstance(), WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION)
                                            .commit()
                                }
                                // create alert dialog
                                val alertDialog = alertDialogBuilder.create()
                                alertDialog.setCancelable(false)
                                // Tracked in the inherited mDialogs list alongside other dialogs.
                                mDialogs.add(alertDialog)
                                // show it
                                alertDialog.show()
                            }
                        })
                    }
                }
            }, 0, 1000)

        }
    }

    /**
     * Uses the application context, so it also works from the timer thread. It returns false when
     * there is no active network at all.
     */
    internal fun isNetworkAvailable(): Boolean {
        val connectivityManager = MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Add a open AP profile.
     *
     * @param ssid String
     */
    private fun setVDPAp(ssid: String) {
        // The application context's WifiManager is used so the lookup does not depend on the
        // activity's own context.
        val wm = requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Check to see if the supplied config matches an existing network.
        var duplicatedWifiConfig: WifiConfiguration? = null
        var duplicatedNetwordId: Int

        // A null configured-network list is treated as empty, which leads to adding a new profile.
        for (wifiConfig in wm.configuredNetworks ?: emptyList<WifiConfiguration>()) {

            // Stored SSIDs are quoted, so the raw SSID is wrapped in quotes before comparing. The
            // first match wins.
            if (wifiConfig.SSID != null && wifiConfig.SSID == "\"$ssid\"") {
                duplicatedWifiConfig = wifiConfig
                break
            }
        }
        // An existing profile is reused rather than duplicated. enableNetwork with true disables
        // the others so the phone moves to this AP.
        if (duplicatedWifiConfig != null) {
            // Existing network that matches
            duplicatedNetwordId = duplicatedWifiConfig.networkId
            wm.enableNetwork(duplicatedNetwordId, true)
            return
        }
        val wfc = WifiConfiguration()

        // must have double quote!!!!!
        wfc.SSID = "\"$ssid\""
        // Key management NONE makes this an open network with no passphrase. Priority 100 ranks it
        // among saved networks.
        wfc.status = WifiConfiguration.Status.DISABLED
        wfc.priority = 100
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        wfc.allowedAuthAlgorithms.clear()
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)

        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        wfc.allowedAuthAlgorithms.clear()
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)

        // addNetwork returns -1 on failure. In that case nothing is enabled, and the poll later
        // runs out and shows the error dialog.
        val addedNetworkId = wm.addNetwork(wfc)
        wm.saveConfiguration()

        //Then enable the network.
        if (addedNetworkId != -1) {
            duplicatedNetwordId = addedNetworkId
            wm.enableNetwork(duplicatedNetwordId, true)
        }

    }

    /**
     * Sends the site-survey command with an empty JSON body through the tagged Volley client.
     */
    internal fun doGetWifiScannedResult() {

        val req = JSONObject()
        val request_command = Command.makeCommandRequest(VDPCommands.VDP_COMMAND_PREFIX, VDPCommands.ACTION_WLSITESURVEYLIST, null, req, Response.Listener<JSONObject> { response ->
            LogUtils.d("climax.4secure", "Command response: $response")
            var devices: JSONArray? = null
            try {
                // Success requires result 1 and an "aps" array. A missing key or any other result
                // leaves devices null and leads to the error dialog.
                val result = response.getInt("result")
                if (result == 1) {
                    try {
                        devices = response.getJSONArray("aps")
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }

                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
            if (null != devices) {
                // The next fragment receives the raw JSON array of access points and is shown with
                // the forward animation.
                val nextFrag: Fragment = WifiSetupFragment4_ScannedListShown.newInstance()
                (nextFrag as WifiSetupFragment4_ScannedListShown).setsWifiList(devices)

                requireActivity().supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                        .replace(R.id.fragment_container, nextFrag, WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_4_SCANNED_LIST_SHOWN)
                        .commit()
            } else {
                showScanResultErrorDialog()
            }
            // Runs only in the success listener, so after a network error the spinner keeps
            // turning behind the dialog.
            UIHelper.stopAnimation(mWaitingCursor)
        }, Response.ErrorListener { error ->
            showScanResultErrorDialog()
        })
        // Requires onCreateView to have created the client, or the !! throws.
        mVolleyClient!!.addToRequestQueue(request_command)
    }

    /**
     * Shown after a failed scan. Retry re-sends only the scan and does not rejoin the AP, while
     * Cancel returns to the manual-connection fragment. The dialog is not cancelable, so the user
     * must pick one of the two.
     */
    private fun showScanResultErrorDialog() {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle("")
        // set dialog message
        alertDialogBuilder.setMessage(R.string.v2_wifi_wizard_device_connect_to_wifi_error)
        alertDialogBuilder.setPositiveButton(R.string.v2_retry) { dialog, id ->
            doGetWifiScannedResult()
        }
        alertDialogBuilder.setNegativeButton(R.string.v2_cancel) { dialog, id ->
            requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.fragment_container, WifiSetupFragment2_LeaveAppDescription.newInstance(), WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION)
                    .commit()
        }
        // create alert dialog
        val alertDialog = alertDialogBuilder.create()
        alertDialog.setCancelable(false)
        mDialogs.add(alertDialog)
        // show it
        alertDialog.show()
    }
}
