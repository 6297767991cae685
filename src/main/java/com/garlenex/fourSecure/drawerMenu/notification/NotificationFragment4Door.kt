/*
 * Shows the user's current push and email report settings and links to the screens that edit them.
 * onCreateView binds the two status texts and wires each button to start its settings activity.
 * onResume then requests USER_REPORT_SETTINGS each time the fragment comes back into view, so
 * edits made on those screens appear here. The response handler sets the push status from
 * send_pn_report and the email status from the first entry that parseJSON returns. The error
 * override adds no handling of its own.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.notification.pushSetting.PushSettingActivity
import com.garlenex.fourSecure.helpers.Helper
import org.json.JSONException
import org.json.JSONObject

class NotificationFragment4Door : CommandFragment() {

    /**
     * Both status views are lateinit. They are assigned in onCreateView, which runs before
     * onResume can start the request whose handler writes them.
     */
    private lateinit var mEMailStatusText: TextView
    private lateinit var mPushStatusText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_settings_notification_4door,
                container, false)

        val pushSettingButton = v.findViewById(R.id.push_setting_button) as View
        val emailReportButton = v.findViewById(R.id.email_report_button) as View

        v.findViewById(R.id.email_report_separator) as View

        mPushStatusText = v.findViewById(R.id.push_status) as TextView
        mEMailStatusText = v.findViewById(R.id.sms_status) as TextView

        pushSettingButton.setOnClickListener { startNewActivity(false, PushSettingActivity.newIntent(context)) }
        emailReportButton.setOnClickListener { startNewActivity(false, Notification_Email_Report_Activity.newIntent(context)) }
        return v
    }

    override fun onResume() {
        super.onResume()

        // Fetching on every resume, rather than once in onCreateView, refreshes the statuses after
        // the user returns from either settings activity.
        doGetUserReportSettings()
    }

    private fun doGetUserReportSettings() {
        val params = JSONObject()

        sendRESTCommand(HomePortalCommands.USER_REPORT_SETTINGS,
                GlobalInfo.sToken, params,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // When this check fails, neither status text is touched.
                        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                        try {
                            if(result) {
                                val data = responseJsonObject.getJSONObject("data")
                                if (data != null){
                                    // getJSONObject and getString throw JSONException on a missing
                                    // key. That jumps to the catch and also skips the email update
                                    // below.
                                    val pushNotificationSettings = data.getJSONObject("pn_report_settings").getString("send_pn_report")
                                    if (pushNotificationSettings != null) {
                                        // Only "0" and "3" change the push text; "1" or any other
                                        // value leaves whatever it showed before.
                                        when (pushNotificationSettings) {
                                            "0" -> mPushStatusText.setText(R.string.v2_none)
                                            "3" -> mPushStatusText.setText(R.string.v2_all)
                                        }
                                    }

                                    val emailSettings = parseJSON(data,"email_report_settings")
                                    // Only the first email entry is shown; an empty list leaves
                                    // the email text unchanged.
                                    if (emailSettings.isNotEmpty()) {
                                        mEMailStatusText.setText(emailSettings[0].mSetting)
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }
                    }
                }, object : VolleyErrorListener(this@NotificationFragment4Door, true, HomePortalCommands.USER_REPORT_SETTINGS) {
            // Errors leave both status texts as they were.
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

            }
        }, true, null)
    }

    /**
     * Builds ReportSettings from the named array. For "sms_report_settings" it reads mobile_phone
     * and send_sms_report; for "email_report_settings" it reads mail_address and
     * send_email_report. Each code is turned into a title by toReportSettingTitle, so an email
     * entry with send_email_report "1" yields the burglar title. A missing array gives an empty
     * list. A missing field inside an entry stops the loop but keeps the entries added before it.
     */
    fun parseJSON(data: JSONObject,arrayName: String): ArrayList<ReportSettings> {
        val settingsArray = java.util.ArrayList<ReportSettings>()
        try {
            val jsonArray = data.getJSONArray(arrayName)
            // Read every entry first, so a malformed entry leaves the result empty
            val objects = (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }
            for (`object` in objects) {
                val settings : ReportSettings?
                if (arrayName == "sms_report_settings") {
                    settings = ReportSettings(`object`.getString("mobile_phone"),
                            `object`.getString("send_sms_report").toReportSettingTitle())
                } else if (arrayName == "email_report_settings") {
                    settings = ReportSettings(`object`.getString("mail_address"),
                            `object`.getString("send_email_report").toReportSettingTitle())
                 }else settings = null
                if(settings != null) {
                    settingsArray.add(settings)
                }
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        return settingsArray
    }

    companion object {
        fun newInstance() : NotificationFragment4Door {
            return NotificationFragment4Door()
        }
    }
}
