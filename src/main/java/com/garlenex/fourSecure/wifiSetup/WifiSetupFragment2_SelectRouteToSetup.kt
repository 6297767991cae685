/*
 * Lets the user pick one of two setup routes. The QR code button moves to the QR code generation
 * screen, and the manual button moves to the access point auto-scan screen. Each press replaces
 * this screen, and this screen keeps no state between them.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper

class WifiSetupFragment2_SelectRouteToSetup : CommandFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_wifi_setup2_select, container, false)

        val mQRCodeButton = v.findViewById<Button>(R.id.qrcode_button)
        val mManualButton = v.findViewById<Button>(R.id.manual_button)
        mQRCodeButton.setOnClickListener{
            // Casts the host activity to SingleFragmentActivity, so this route throws if the host
            // is another activity type. The tag here is a literal string, not a WifiSetupActivity
            // constant.
            UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, WifiSetupFragment3_QRcodeGenerate.newInstance(), "wifi_setup_fragment3_qr_code_generate" )
        }
        mManualButton.setOnClickListener{
            // Uses the same slide animation as the other steps and a tag, so the auto-scan screen
            // can be found by its WifiSetupActivity tag.
            this.requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.fragment_container, WifiSetupFragment2_5_AutoScanIPCamAP.newInstance(), WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP).commit()
        }
        return v
    }

    companion object {
        fun newInstance() = WifiSetupFragment2_SelectRouteToSetup()
    }
}
