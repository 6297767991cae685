/*
 * Describes the step before the VDP scan. On Next, it replaces itself in fragment_container with a
 * WifiSetupFragment3_VDPScan set to run its operation, unlike the hidden one that
 * WifiSetupFragment2_6_AutoScannedIPCamAPListShown adds. The step dots use the same mapping as
 * that screen, so both show as the same step.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.AppType

class WifiSetupFragment2_LeaveAppDescription : CommandFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_wifi_setup2, container, false)
        val mNextButton = v.findViewById<Button>(R.id.next_button)
        val mStepDots = v.findViewById<CircleIndicator>(R.id.steps_indicator)

        mNextButton.setOnClickListener{
            val newFragment = WifiSetupFragment3_VDPScan.newInstance()
            // True here, so this scan instance starts its operation.
            newFragment.setDoOperation(true)
            this.requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.fragment_container, newFragment, WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN).commit()
        }
        setStepDotsCount(mStepDots)
        return v
    }

    // Step count and position depend on the app type and the SXML version
    private fun setStepDotsCount(stepdots: CircleIndicator){
        // Example: any app type other than _4Both with sXML_Version 6 gets 4 dots at position 0,
        // while _4Both with version 6 gets 5 dots at position 1.
        if(AppType.getCurrent() == AppType._4Both)
        {
            if(GlobalInfo.sXML_Version != 6)
            {
                stepdots.count = 6
                stepdots.current = 1
            }
            else{
                stepdots.count = 5
                stepdots.current = 1
            }
        }
        else{
            if(GlobalInfo.sXML_Version != 6)
            {
                stepdots.count = 5
                stepdots.current = 0
            }
            else{
                stepdots.count = 4
                stepdots.current = 0
            }
        }
    }

    companion object {
        fun newInstance() = WifiSetupFragment2_LeaveAppDescription()
    }
}
