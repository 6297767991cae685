/*
 * Shows and edits the signed-in user's notification report settings: push, VDP push, SMS and
 * email. onCreateView inflates the layout, wires each row's button and, depending on flavor flags,
 * either requests the voucher level or shows or hides the SMS row. Each onResume fetches the
 * current settings; the success listener stores the push and VDP codes in fields, fills the status
 * texts and replaces the shared companion list of SMS settings. The VDP dialog copies the stored
 * code into a pending field, changes it on selection and posts it to the server only when Apply is
 * pressed.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.notification.pushSetting.PushSettingActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONException
import org.json.JSONObject

class NotificationFragment4Secure : CommandFragment() {

    /**
     * Status views are bound in onCreateView and written by the settings response listener, so
     * they must not be touched before the view is created.
     */
    internal lateinit var mPushStatusText: TextView
    internal lateinit var mVDPStatusText: TextView
    internal lateinit var mSmshStatusText: TextView
    internal lateinit var mEMailStatusText: TextView


    internal lateinit var smsReportButton: View
    internal lateinit var smsSeparator: View

    /**
     * Push code from the last successful fetch ("0" none, "1" burglar, "3" all); empty until then.
     */
    var mPushNotificationSettings = ""
    /**
     * Pending push code edited by the push dialog and sent by doSetPushNotificationReportSettings;
     * it starts as a copy of the stored code.
     */
    internal var mNewPushNotificationSettingsValue = ""

    /**
     * VDP code from the last fetch, "0" meaning disabled; any other value counts as enabled.
     */
    var mVDPSettingValue = ""
    internal var mNewVDPSettingValue = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // On token expiry the user is logged out through the host activity, which is cast to
        // SingleFragmentActivity.
        CommandFragment.addUniqueTokenExpirationListener(object : CommandFragment.TokenExpirationListener {
            override fun onTokenExpired() {
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })

        val v = inflater.inflate(R.layout.fragment_settings_notification_4secure, container, false)

        val mPushSettingButton = v.findViewById<View>(R.id.push_setting_button)

        val mEmailReportButton = v.findViewById<View>(R.id.email_report_button)
        smsReportButton = v.findViewById(R.id.sms_report_button)
        val mEmailReportSeparator = v.findViewById<View>(R.id.email_report_separator)
        smsSeparator = v.findViewById(R.id.sms_report_separator)

        val mVDPPushButton = v.findViewById<View>(R.id.vdp_push_button)

        mPushStatusText = v.findViewById(R.id.push_status)
        mVDPStatusText = v.findViewById(R.id.vdp_status)
        mSmshStatusText = v.findViewById(R.id.sms_status)
        mEMailStatusText = v.findViewById(R.id.email_status)

        // Only the VDP row is hidden here; its status is still fetched and stored.
        if (!FlavorFactory.getFlavorInstance().isEnableIncomingCalltoggle) {
            mVDPPushButton.visibility = View.GONE
        }

        //UI Event Handling
        mPushSettingButton.setOnClickListener { startNewActivity(false, PushSettingActivity.newIntent(context)) }
        mEmailReportButton.setOnClickListener { startNewActivity(false, Notification_Email_Report_Activity.newIntent(context)) }
        smsReportButton.setOnClickListener {
            startNewActivity(false, Notification_SMS_Report_Activity.newIntent(context))
        }
        mVDPPushButton.setOnClickListener { showVDPSettingsAlertDialog() }

        // The service plan flag takes precedence: when it is set, this method leaves the SMS row's
        // visibility alone, and only the voucher request follows.
        if (FlavorFactory.getFlavorInstance().isEnableServicePlanLevel) {
            doGetVoucherLevel()
        } else if (FlavorFactory.getFlavorInstance().isShowSMS) {
            smsReportButton.visibility = View.VISIBLE
            smsSeparator.visibility = View.VISIBLE
        } else {
            smsReportButton.visibility = View.GONE
            smsSeparator.visibility = View.GONE
        }

        return v
    }

    override fun onResume() {
        super.onResume()
        // The fetch runs on every resume, so returning from the push, email or SMS screens shows
        // the server's current values.
        doGetUserReportSettings()
    }

    /**
     * Get user voucher service plan level
     */
    private fun doGetVoucherLevel() {
        // Sends the voucher level command with the stored token and an empty body; success and
        // error handling live in the two closure objects passed as listeners.
        val x = HomePortalCommands.VOUCHER_LEVEL
        val showProgressDialog = true
        sendRESTCommand(x, GlobalInfo.sToken, JSONObject(),
                NotificationFragment4SecureDoGetVoucherLevelClosure(this@NotificationFragment4Secure, showProgressDialog,
                        this@NotificationFragment4Secure, showProgressDialog),
                NotificationFragment4SecureDoGetVoucherLevelClosure2(this@NotificationFragment4Secure, showProgressDialog, x,
                        this@NotificationFragment4Secure, showProgressDialog, x),
                showProgressDialog, null)
    }

    /**
     * Show Push notification setting dialog
     */
    private fun showPushSettingsAlertDialog() {
        // Starting from the stored code makes the dialog preselect the current choice; the stored
        // field itself is only changed by a later fetch.
        mNewPushNotificationSettingsValue = mPushNotificationSettings

        val items = arrayOf(resources.getString(R.string.v2_all), resources.getString(R.string.v2_burglar), resources.getString(R.string.v2_none))
        val b = AlertDialog.Builder(context)
        b.setPositiveButton(R.string.v2_apply) { _, _ -> doSetPushNotificationReportSettings() }

        // Row order maps to codes: All gives "3", Burglar gives "1", None gives "0". Picking
        // Burglar (row 1) and pressing Apply posts {"level":"1"}.
        val alertDialog = b.setSingleChoiceItems(items, mNewPushNotificationSettingsValue.toPushNotificationSingleChoiceIndex()) { _, item ->
            when(item) {
                0 -> mNewPushNotificationSettingsValue = "3"
                1 -> mNewPushNotificationSettingsValue = "1"
                2 -> mNewPushNotificationSettingsValue = "0"
            }
        }
                .create()
        // The dialog is recorded in mDialogs, inherited from CommandFragment, before it is shown.
        mDialogs.add(alertDialog)
        alertDialog.show()

    }

    /**
     * Show VDP setting dialog
     */
    private fun showVDPSettingsAlertDialog() {
        // Same pattern as the push dialog: preselect from the stored code, edit only the pending
        // copy.
        mNewVDPSettingValue = mVDPSettingValue

        val items = arrayOf(resources.getString(R.string.v2_enable), resources.getString(R.string.v2_disable))
        val b = AlertDialog.Builder(context)
        b.setPositiveButton(R.string.v2_apply) { _, _ -> doSetVDPNotificationReportSettings() }

        val alertDialog = b.setSingleChoiceItems(items, mNewVDPSettingValue.toVDPNotificationSingleChoiceIndex()) { _, item ->
            when(item) {
                // Enable maps to "3" and Disable to "0"; choosing Enable and pressing Apply posts
                // {"voip_level":"3"}.
                0 -> mNewVDPSettingValue = "3"
                1 -> mNewVDPSettingValue = "0"
            }
        }
                .create()
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    //region API CALL
    /**
     * Get user report setting
     */
    fun doGetUserReportSettings() {
        val x = HomePortalCommands.USER_REPORT_SETTINGS
        val showProgressDialog = true
        // The success listener is built inline, while errors go to a closure object that also
        // receives the command constant.
        sendRESTCommand(x, GlobalInfo.sToken, JSONObject(), object : VolleyResponseListener(this@NotificationFragment4Secure, showProgressDialog) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // When the check fails, nothing below runs and every field and text keeps its
                // previous value.
                val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                try {
                    if (result) {
                        // A missing key makes getJSONObject or getString throw JSONException,
                        // caught below, so a later setting stays unchanged once an earlier one
                        // fails.
                        val data = responseJsonObject.getJSONObject("data")
                        if (data != null) {
                            /* PNR */
                            mPushNotificationSettings = data.getJSONObject("pn_report_settings")
                                    .getString("send_pn_report")
                            // Codes other than "0", "1" or "3" leave the push status text as it
                            // was.
                            when (mPushNotificationSettings) {
                                "0" -> mPushStatusText.setText(R.string.v2_none)
                                "1" -> mPushStatusText.setText(R.string.v2_burglar)
                                "3" -> mPushStatusText.setText(R.string.v2_all)
                            }

                            /* SMS */
                            sSMS_Settings.clear()
                            // The old list is cleared first, so any other holder of that list
                            // object also sees it empty, then the companion reference points to
                            // the freshly parsed list.
                            sSMS_Settings = parseJSON(data, "sms_report_settings")
                            // Only the first SMS entry's title is shown; an empty array leaves the
                            // text unchanged.
                            sSMS_Settings.firstOrNull()?.let { mSmshStatusText.text = it.mSetting }

                            /* Email */
                            val emailSettings = parseJSON(data, "email_report_settings")
                            emailSettings.firstOrNull()?.let { mEMailStatusText.text = it.mSetting }


                            /* VDP */
                            mVDPSettingValue = data.getJSONObject("pn_report_settings")
                                    .getString("send_voip_report")

                            // Only "0" shows Disable; "3", "1" or any other value shows Enable.
                            if (mVDPSettingValue == "0")
                                mVDPStatusText.setText(R.string.v2_disable)
                            else
                                mVDPStatusText.setText(R.string.v2_enable)
                        }
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
        }, NotificationFragment4SecureDoGetUserReportSettingsClosure2(this@NotificationFragment4Secure, showProgressDialog,
                this@NotificationFragment4Secure, showProgressDialog, HomePortalCommands.USER_REPORT_SETTINGS),
                showProgressDialog, null)

    }

    /**
     * Call API to set the push notification settings
     */
    private fun doSetPushNotificationReportSettings() {
        // Push and VDP updates share the USER_PUSHED command and differ only in the body key,
        // "level" versus "voip_level".
        val x = HomePortalCommands.USER_PUSHED

        val postData = JSONObject()
        try {
            // If the user pressed Apply without changing the selection, the value sent is the code
            // fetched last time.
            postData.put("level", mNewPushNotificationSettingsValue)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        val showProgressDialog = true
        sendRESTCommand(x, GlobalInfo.sToken, postData,
                NotificationFragment4SecureDoSetPushNotificationReportSettingsClosure(this@NotificationFragment4Secure, showProgressDialog,
                        this@NotificationFragment4Secure, showProgressDialog),
                NotificationFragment4SecureDoSetPushNotificationReportSettingsClosure2(this@NotificationFragment4Secure, showProgressDialog,
                        this@NotificationFragment4Secure, showProgressDialog, HomePortalCommands.USER_PUSHED),
                showProgressDialog, null)
    }

    /**
     * Call API to set VDP settings
     */
    private fun doSetVDPNotificationReportSettings() {
        val x = HomePortalCommands.USER_PUSHED

        val postData = JSONObject()
        try {
            postData.put("voip_level", mNewVDPSettingValue)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        val showProgressDialog = true
        sendRESTCommand(x, GlobalInfo.sToken, postData,
                NotificationFragment4SecureDoSetVDPNotificationReportSettingsClosure(this@NotificationFragment4Secure, showProgressDialog,
                        this@NotificationFragment4Secure, showProgressDialog),
                NotificationFragment4SecureDoSetVDPNotificationReportSettingsClosure2(this@NotificationFragment4Secure, showProgressDialog,
                        this@NotificationFragment4Secure, showProgressDialog, HomePortalCommands.USER_PUSHED),
                showProgressDialog, null)
    }

    //endregion

    fun parseJSON(jsonObject: JSONObject, arrayName: String): ArrayList<ReportSettings> {
        // Builds one ReportSettings per array element, and arrayName decides which keys are read;
        // any other array name yields an empty list.
        val list: ArrayList<ReportSettings> = arrayListOf()
        try {
            // A missing array throws here and an empty list is returned.
            val jsonArray = jsonObject.getJSONArray(arrayName)

            // For an empty array the range 0..-1 is empty, so the loop does not run.
            for (jsonObjectStringIterator in (0..jsonArray.length()-1).map { jsonArray.getJSONObject(it) }) {
                var reportSettings: ReportSettings? = null
                if (arrayName == "sms_report_settings")
                    // SMS entries pair "mobile_phone" with the title derived from
                    // "send_sms_report".
                    reportSettings = ReportSettings(jsonObjectStringIterator.getString("mobile_phone"),
                            jsonObjectStringIterator.getString("send_sms_report").toReportSettingTitle())
                else if (arrayName == "email_report_settings")
                    // Email entries pair "mail_address" with the title derived from
                    // "send_email_report".
                    reportSettings = ReportSettings(jsonObjectStringIterator.getString("mail_address"),
                            jsonObjectStringIterator.getString("send_email_report").toReportSettingTitle())

                if (reportSettings != null)
                    list.add(reportSettings)
            }

        } catch (e: JSONException) {
            // A JSONException stops parsing but keeps earlier entries: if the second of three
            // elements lacks its phone key, the list returned holds one entry.
            Helper.logExecptionStackTrace(e)
        }

        return list
    }

    companion object {

        /**
         * Shared by all instances and replaced on each successful settings fetch, so readers
         * elsewhere see the latest SMS settings list.
         */
        var sSMS_Settings: ArrayList<ReportSettings> = arrayListOf()

        fun newInstance(): NotificationFragment4Secure {
            return NotificationFragment4Secure()
        }
    }
}
