/*
 * Shows the last screen of the Wi-Fi setup wizard. It picks which description texts to show from
 * how the wizard was entered (WifiSetupActivity.mSource), the app variant (AppType.current) and
 * GlobalInfo.sWifiSetupType, and sizes the step dots from GlobalInfo.sXML_Version. The OK button
 * ends the flow in one of two ways: it calls UIHelper.logout, or it finishes the task's
 * activities, clears static state and starts LoginActivity. The host activity must be a
 * WifiSetupActivity, because each cast to it throws otherwise.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.LoginActivity

class WifiSetupFragment6_Finished(): CommandFragment() {

    // Companion
    companion object {
        /**
         * Takes no arguments because the screen reads all its state from the host activity and
         * from globals.
         */
        fun newInstance(): WifiSetupFragment6_Finished {
            return WifiSetupFragment6_Finished()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_wifi_setup6, container, false)

        val mOKButton: Button = view.findViewById(R.id.next_button)
        val mStepDots: CircleIndicator = view.findViewById(R.id.steps_indicator)
        var mDescriptionC: TextView = view.findViewById(R.id.descriptionC)

        var mSource = (activity as WifiSetupActivity).mSource
        // descriptionC is shown only when the wizard was entered from LOGIN in the _4Secure or
        // _4Both variant.
        if (mSource === WifiSetupActivity.ENTER_SOURCE.LOGIN && AppType.current == AppType._4Secure) {
            mDescriptionC.visibility = View.VISIBLE
        }
        mSource = (activity as WifiSetupActivity).mSource
        if (mSource === WifiSetupActivity.ENTER_SOURCE.LOGIN && AppType.current == AppType._4Both) {
            mDescriptionC.visibility = View.VISIBLE
        }

        mSource = (activity as WifiSetupActivity).mSource
        var mDescriptionA: TextView = view.findViewById(R.id.descriptionA)
        // Entering from CAMTAB swaps descriptionA's text for the learning-success message.
        if (mSource === WifiSetupActivity.ENTER_SOURCE.CAMTAB && AppType.current == AppType._4Secure) {
            mDescriptionA.text = getString(R.string.v2_wifi_wizard_learning_success)
        }

        mSource = (activity as WifiSetupActivity).mSource
        if (mSource === WifiSetupActivity.ENTER_SOURCE.CAMTAB&& AppType.current == AppType._4Both) {
            mDescriptionA.text = getString(R.string.v2_wifi_wizard_learning_success)
        }

        // Setup type 5 hides the remaining descriptions
        if (GlobalInfo.sWifiSetupType == 5) {
            // This check runs after the source checks, so setup type 5 overrides them:
            // descriptionC becomes GONE even if LOGIN made it visible. INVISIBLE keeps
            // descriptionB's space in the layout, while GONE removes descriptionC's space.
            view.findViewById<TextView>(R.id.descriptionB).setVisibility(View.INVISIBLE)
            view.findViewById<TextView>(R.id.descriptionC).setVisibility(View.GONE)
        }

        // The OK button
        mOKButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Check whether we should Logout or Quit
                var requestLogoutFlag : Boolean = true
                // The flag starts true and is cleared only for LOGIN entry in _4Secure or _4Both.
                // The _4Door variant ignores the flag and always takes the plain return to login.
                if (AppType.current == AppType._4Secure
                    &&  (activity as WifiSetupActivity).mSource === WifiSetupActivity.ENTER_SOURCE.LOGIN) {
                    requestLogoutFlag = false
                }
                if (AppType.current == AppType._4Both
                    &&  (activity as WifiSetupActivity).mSource === WifiSetupActivity.ENTER_SOURCE.LOGIN) {
                    requestLogoutFlag = false
                }
                if (AppType.current != AppType._4Door) {
                    if (requestLogoutFlag) {
                        // Returns at once, so UIHelper.logout does all of this path's navigation
                        // and nothing below runs.
                        UIHelper.logout(activity as SingleFragmentActivity, null)
                        return
                    } else {
                        // Finish all activities of this task
                        requireActivity().finishAffinity()

                        // Cleanup
                        UIHelper.logoutOrQuitCleanUpStaticItems()

                        // Show LoginScreen
                        val intent = LoginActivity.Companion.newIntent(MyApplication.instance)
                        // Runs after finishAffinity has closed the current task's activities, so
                        // the login screen is opened through the application instance rather than
                        // the finishing activity.
                        MyApplication.instance.startActivity(intent)
                    }
                } else { // Return to the Login screen
                    // Finish all activities of this task
                    requireActivity().finishAffinity()

                    // Cleanup
                    UIHelper.logoutOrQuitCleanUpStaticItems()

                    // Show LoginScreen
                    var intent = LoginActivity.Companion.newIntent(MyApplication.instance)
                    MyApplication.instance.startActivity(intent)
                }
            }
        })

        // Update the StepDots
        setStepDotsCount(mStepDots)
        return view
    }

    /**
     * The current dot is always the last one (count minus one). For example, _4Both with an XML
     * version other than 6 gets 6 dots with index 5 marked. Version 6 has one step fewer, and
     * variants other than _4Both have one dot fewer again, down to 4 dots with index 3.
     */
    private fun setStepDotsCount(stepdots: CircleIndicator) {
        if (AppType.current == AppType._4Both) {
            if (GlobalInfo.sXML_Version != 6) {
                stepdots.setCount(6)
                stepdots.setCurrent(5)
            } else {
                stepdots.setCount(5)
                stepdots.setCurrent(4)
            }
        } else {
            if (GlobalInfo.sXML_Version != 6) {
                stepdots.setCount(5)
                stepdots.setCurrent(4)
            } else {
                stepdots.setCount(4)
                stepdots.setCurrent(3)
            }
        }
    }

}
