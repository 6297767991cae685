/*
 * Shows one switch for the smart-alert setting and keeps it in step with the server through two
 * REST commands, both sent with GlobalInfo.sToken. Each onResume sends SMART_ALERT_GET. When the
 * shared response check passes, it copies data.smart_alert_enable into mAlertEnable and the
 * switch. A user tap sends SMART_ALERT_POST with "1" or "0", taken from the switch's new state.
 * That reply only goes through the same check, so nothing here changes the switch after a post.
 * Both error listeners have empty bodies.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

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
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.toCheckEnable
import org.json.JSONException
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 *
 */
class AutoReminderFragment : CommandFragment() {
    /**
     * Holds the last state read from the server. Only the GET response sets it, and taps never
     * update it.
     */
    private var mAlertEnable = false
    /**
     * lateinit: this is assigned in onCreateView, which runs before onResume starts the GET that
     * writes to it.
     */
    private lateinit var mAutoRemindToggle: SwitchCompat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_auto_reminder, container, false)
        mAutoRemindToggle = view.findViewById<SwitchCompat>(R.id.auto_reminder_toggle)
        // A click listener fires only on user taps, not on isChecked assignments. So mirroring the
        // server value in the GET response does not echo back as a POST.
        mAutoRemindToggle.setOnClickListener { view: View? ->
            if (mAutoRemindToggle.isChecked) {
                doPostSmartAlertSetting(TOGGLE_AUTO_ENABLE)
            } else {
                doPostSmartAlertSetting(TOGGLE_AUTO_DISABLE)
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // Refreshing on every resume makes the switch match the server each time the screen
        // returns, not only when it is first created.
        doGetSmartAlertSetting()
    }

    private fun doGetSmartAlertSetting() {
        val command = HomePortalCommands.SMART_ALERT_GET
        val params = JSONObject()

        sendRESTCommand(command,
                GlobalInfo.sToken,
                params,
                object: VolleyResponseListener(this as CommandFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        val fragment = referencedFragment as AutoReminderFragment
                        // The data block is read only when this check returns true. Otherwise the
                        // switch keeps whatever state it had.
                        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                        if (result) {
                            val data = responseJsonObject.getJSONObject("data")
                            if (data != null) {
                                // The string is turned into a Boolean by toCheckEnable. Setting
                                // isChecked afterwards fires no click, so no POST follows.
                                mAlertEnable = data.optString("smart_alert_enable").toCheckEnable()
                                mAutoRemindToggle.isChecked = mAlertEnable
                            }
                        }
                    }
               },
               object: VolleyErrorListener(this@AutoReminderFragment, true, command) {
                   override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                   }
               },
                true,
                null)
    }

    /**
     * isCheck is expected to be TOGGLE_AUTO_ENABLE or TOGGLE_AUTO_DISABLE. It is sent as
     * smart_alert_enable.
     */
    private fun doPostSmartAlertSetting(isCheck: String) {
        val command = HomePortalCommands.SMART_ALERT_POST
        val params = JSONObject()
        try {
            // If put throws, the exception is only logged, and the request below is still sent
            // with params lacking the key.
            params.put("smart_alert_enable", isCheck)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(command,
                GlobalInfo.sToken,
                params,
                object: VolleyResponseListener(this as CommandFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        val fragment = referencedFragment as AutoReminderFragment
                        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    }
                },
                object: VolleyErrorListener(this@AutoReminderFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                    }
                },
                true,
                null)
    }

    companion object {
        /**
         * These are the wire values for smart_alert_enable. For example, a tap that leaves the
         * switch checked sends "1", and one that unchecks it sends "0".
         */
        const val TOGGLE_AUTO_ENABLE = "1"
        const val TOGGLE_AUTO_DISABLE = "0"

        fun newInstance(): AutoReminderFragment {
            return AutoReminderFragment()
        }
    }
}
