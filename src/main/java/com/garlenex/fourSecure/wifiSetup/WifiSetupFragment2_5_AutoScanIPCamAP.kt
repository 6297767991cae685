/*
 * Repeatedly scans nearby Wi-Fi networks while this screen is visible, and moves the wizard on as
 * soon as a network name starts with one of the listed prefixes. onResume starts the spinner and
 * calls autoScan. autoScan turns Wi-Fi on, registers the receiver built in onCreateView, and
 * starts a timer that asks for a scan right away and then every 30 seconds. Each scan-results
 * broadcast lowers a shared countdown. A match replaces this fragment with the list screen, while
 * a countdown of zero stops the timer and shows a rescan-or-manual dialog. onPause cancels the
 * timer and unregisters the receiver, undoing what autoScan set up.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class WifiSetupFragment2_5_AutoScanIPCamAP : CommandFragment() {
    /**
     * Limit on scan-result broadcasts before giving up. The receiver counts broadcasts, not timer
     * ticks, so scans started by anything else also use up this count.
     */
    private val AUTO_SCAM_TIMES = 5

    private var mReceiver: BroadcastReceiver? = null
    var mainWifi: WifiManager? = null
    /**
     * Replaced with the manager's latest results on every broadcast.
     */
    var mScannedResults: List<ScanResult>? = ArrayList()
    var mScanTimer: Timer? = null
    /**
     * Reset by autoScan and lowered once per broadcast by the receiver.
     */
    var mScannedTimes: Int = AUTO_SCAM_TIMES

    private var mWaitingCursor: ImageView? = null

    companion object {
        fun newInstance(): WifiSetupFragment2_5_AutoScanIPCamAP {
            return WifiSetupFragment2_5_AutoScanIPCamAP()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_wifi_setup3, container, false)

        mWaitingCursor = fragmentView.findViewById(R.id.app_image_view)

        // Built once per view. It reads mainWifi, which autoScan sets before it registers this
        // receiver.
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                mScannedResults = mainWifi!!.scanResults
                // The count drops before filtering. Starting from 5, four broadcasts without a
                // match leave 4 down to 1, and the receiver just waits; the fifth leaves 0 and
                // reaches the give-up branch.
                mScannedTimes -= 1
                val ipcamList = ArrayList<ScanResult>()

                LogUtils.d(
                    "climax.4secure",
                    "[WifiSetupFragment2_5_AutoScanIPCamAP] [autoScan] scan times remains: $mScannedTimes"
                )
                if (mScannedResults != null) {
                    for (sr: ScanResult in mScannedResults!!) {
                        LogUtils.d(
                            "climax.4secure",
                            "[WifiSetupFragment2_5_AutoScanIPCamAP] [autoScan] found: ${sr.SSID}"
                        )
                        // Prefix checks are case-sensitive, and any one prefix is enough to count
                        // the network as a camera.
                        if (sr.SSID.startsWith("VDP_") || sr.SSID.startsWith("1818_") || sr.SSID.startsWith("1818EX_") || sr.SSID.startsWith(
                                "Z1_"
                            ) || sr.SSID.startsWith("Gateway_") || sr.SSID.startsWith("VCP_")) {
                            ipcamList.add(sr)
                        }
                    }

                    // Returning here skips the countdown branch. The timer and receiver are torn
                    // down in onPause once this fragment is replaced.
                    if (ipcamList.size > 0) {
                        val fragment = WifiSetupFragment2_6_AutoScannedIPCamAPListShown.newInstance().apply {
                            setsScanResultList(ipcamList)
                        }
                        requireActivity().supportFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.enter_from_right,
                                R.anim.exit_to_left
                            )
                            .replace(
                                R.id.fragment_container,
                                fragment,
                                WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_6_AUTO_SCAN_IP_CAM_AP_LIST_SHOWN
                            ).commit()
                        return
                    }
                }

                if (mScannedTimes <= 0) {
                    if (mScanTimer != null) {
                        mScanTimer!!.cancel()
                        mScanTimer = null
                    }

                    // A broadcast can arrive after the fragment has left its activity, and
                    // requireActivity would then throw.
                    if (activity == null) // Screen/Activity has been destroyed
                        return
                    // A non-empty list means the error dialog is already up. Later broadcasts,
                    // which push the count below zero, must not stack another dialog.
                    if (mDialogs.isNotEmpty()) {
                        return
                    }
                    else{
                        requireActivity().runOnUiThread {
                            val builder = AlertDialog.Builder(this@WifiSetupFragment2_5_AutoScanIPCamAP.context)
                            builder.setTitle("")
                            builder.setMessage(R.string.v2_wifi_wizard_auto_scan_error)
                            // Clearing the list lets a later failure show the dialog again.
                            // autoScan then restarts with the full count.
                            builder.setPositiveButton(R.string.v2_refresh) { _, _ ->
                                mDialogs.clear()
                                autoScan()
                            }
                            builder.setNegativeButton(R.string.v2_wifi_wizard_manually_connect) { _, _ ->
                                requireActivity().supportFragmentManager.beginTransaction()
                                    .setCustomAnimations(
                                        R.anim.enter_from_left,
                                        R.anim.exit_to_right
                                    )
                                    .replace(
                                        R.id.fragment_container,
                                        WifiSetupFragment2_LeaveAppDescription.newInstance(),
                                        WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION
                                    ).commit()
                            }
                            val dialog = builder.create()
                            // The user has to pick one of the two buttons, because there is no
                            // dismiss path that would leave the wizard stuck.
                            dialog.setCancelable(false)
                            mDialogs.add(dialog)
                            dialog.show()
                        }
                    }
                }
            }
        }
        return fragmentView
    }

    override fun onResume() {
        super.onResume()
        UIHelper.startAnimation(mWaitingCursor)
        autoScan()
    }

    override fun onPause() {
        super.onPause()
        if (mScanTimer != null) {
            mScanTimer!!.cancel()
            mScanTimer = null
        }
        // Pairs with the registration in autoScan.
        requireActivity().unregisterReceiver(mReceiver)
    }

    fun autoScan() {
        // A fresh count on every start, including a restart from the dialog's refresh button.
        mScannedTimes = AUTO_SCAM_TIMES
        mainWifi =
            requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Scans need Wi-Fi on, so it is switched on here if it is off.
        if (!mainWifi!!.isWifiEnabled) {
            mainWifi!!.isWifiEnabled = true
        }

        requireActivity().registerReceiver(
            mReceiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        )

        // Cancels any earlier timer so that only one periodic scan loop runs.
        if (this.mScanTimer != null) {
            mScanTimer!!.cancel()
            mScanTimer = null
        }

        mScanTimer = Timer()
        // The task runs on the Timer's own background thread. It starts with no delay and repeats
        // every 30000 ms until cancelled.
        mScanTimer!!.schedule(object : TimerTask() {
            override fun run() {
                mainWifi!!.startScan()
            }
        }, 0, 30000)
    }
}
