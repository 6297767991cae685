/*
 * Shows and edits email report settings: the signed-in user's own address and report level and,
 * for a master user, the report levels of the other accounts plus a list of extra report
 * addresses. onCreateView binds the views, hides the master-only blocks for other users and starts
 * the fetches. The response listeners then fill mMailData, mAccounts and mSettings and rebuild the
 * rows. A level change goes through a single-choice dialog and a POST whose success fetches the
 * account list again, while extra addresses are added, edited or removed in separate activities
 * and any return fetches the extra list again. Every request carries mTagString, so onPause can
 * cancel them together.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils

import org.json.JSONException
import org.json.JSONObject

class Notification_Email_Report_Fragment : CommandFragment() {

    internal lateinit var mMailText: TextView
    internal lateinit var mMailStatus: TextView
    private lateinit var mMailSetButton: Button
    private lateinit var mAccountBlock: View
    private lateinit var mExtraBlock: View
    internal lateinit var mAccountList: LinearLayout
    private lateinit var mExtraList: LinearLayout
    private lateinit var mExtraAddButton: ImageView
    private lateinit var mExtraDeleteButton: ImageView
    /**
     * The signed-in user's own record from the account response. It stays null until that response
     * arrives, so the mail setting button does nothing before then.
     */
    private var mMailData: JSONObject? = null

    /**
     * Set to ADD_OK for both add and edit and to REMOVE_OK for remove, but onActivityResult does
     * not look at it.
     */
    private var requestCode: Int = 0
    internal var ADD_OK = 1
    internal var REMOVE_OK = 2

    /**
     * Extra report addresses parsed from GET_USER_MAIL_REPORT. The whole list is handed to the
     * remove activity.
     */
    private var mSettings: ArrayList<NewReportSettings> = ArrayList()
    /**
     * Records of every account except the signed-in user's, collected only when the user is a
     * master.
     */
    private var mAccounts: ArrayList<JSONObject> = ArrayList()


    override fun onPause() {
        super.onPause()
        // Cancels every queued request tagged with mTagString, including the POSTs from
        // doSetReportSettings, which set that tag themselves.
        VolleySingleton.getInstance(MyApplication.instance).requestQueue.cancelAll(mTagString)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        supportActionBar?.setTitle(R.string.v2_email_setting) //Set title bar text
        val view = inflater.inflate(R.layout.fragment_settings_notification_email, container, false)
        //view binding
        mMailText = view.findViewById(R.id.mail_textview) as TextView
        mMailStatus = view.findViewById(R.id.mail_push_text) as TextView
        mMailSetButton = view.findViewById(R.id.mail_setting) as Button
        mAccountBlock = view.findViewById(R.id.account_block)
        mExtraBlock = view.findViewById(R.id.extra_block)
        mAccountList = view.findViewById(R.id.slave_accounts) as LinearLayout
        mExtraList = view.findViewById(R.id.extra_mails) as LinearLayout
        mExtraAddButton = view.findViewById(R.id.add_group) as ImageView
        mExtraDeleteButton = view.findViewById(R.id.delete_group) as ImageView

        mMailSetButton.setOnClickListener { mMailData?.let { showSettingsAlertDialog(true, it) } }
        mExtraAddButton.setOnClickListener { startAddEmail() }
        mExtraDeleteButton.setOnClickListener { startRemoveEmail() }

        // A non-master user sees only their own mail, and the extra settings are never fetched for
        // them. For a master user, the flavor can still hide the account block, but the extra
        // block is always shown.
        if (!GlobalInfo.sIsMasterUser) {
            mAccountBlock.visibility = View.GONE
            mExtraBlock.visibility = View.GONE
        } else {
            if (FlavorFactory.getFlavorInstance().isHideAccountList) {
                mAccountBlock.visibility = View.GONE
            } else {
                mAccountBlock.visibility = View.VISIBLE
            }
            mExtraBlock.visibility = View.VISIBLE
            doGetUserReportSettings()
            val slavetitle = view.findViewById(R.id.slave_title) as TextView
            slavetitle.visibility = View.VISIBLE
            slavetitle.setText(R.string.v2_account_list)
            val extratitle = view.findViewById(R.id.extra_title) as TextView
            extratitle.visibility = View.VISIBLE
            extratitle.setText(R.string.v2_email_extra_report_list)
        }
        val mailtitle = view.findViewById(R.id.mail_title) as TextView
        mailtitle.visibility = View.VISIBLE
        mailtitle.setText(R.string.v2_email)
        // Runs for every user, because the user's own address and level come from this response.
        doGetPanelAccount()
        return view
    }

    /**
     * isMain is true for the user's own record from the mail button and false for another
     * account's row. Version 6 offers two choices (all, none) and every other version offers three
     * (all, burglar, none). The initial checked index comes from the current status string.
     */
    private fun showSettingsAlertDialog(isMain: Boolean, settings: JSONObject) {
        val items = when (GlobalInfo.sXML_Version) {
            6 -> arrayOf<CharSequence>(resources.getString(R.string.v2_all), resources.getString(R.string.v2_none))
            else -> arrayOf<CharSequence>(resources.getString(R.string.v2_all), resources.getString(R.string.v2_burglar), resources.getString(R.string.v2_none))
        }
        // getString throws JSONException if the record has no send_email_report, and nothing in
        // this method catches it.
        val status = settings.getString("send_email_report")

        // Apply sends whatever send_email_report value the settings object holds at that moment.
        // The cancel listener receives the status that was read before the dialog opened.
        val builder = AlertDialog.Builder(context)
            .setPositiveButton(R.string.v2_apply) { dialog, which -> doSetReportSettings(isMain, settings) }
            .setOnCancelListener(NotificationEmailReportFragmentShowSettingsAlertDialogClosure2(settings, status))

        var dialog1 = when (GlobalInfo.sXML_Version) {
            6 -> builder.setSingleChoiceItems(items, status.toVDPNotificationSingleChoiceIndex(),
                NotificationEmailReportFragmentShowSettingsAlertDialogDialogClosure(settings))
                .create()
            else -> builder.setSingleChoiceItems(items, status.toPushNotificationSingleChoiceIndex(),
                NotificationEmailReportFragmentShowSettingsAlertDialogDialogClosure2(settings))
                .create()
        }
        // The dialog is kept in mDialogs, which is inherited from CommandFragment.
        mDialogs.add(dialog1)
        dialog1.show()
    }

    /**
     * The flavor flag picks PANEL_ACCOUNT or PANEL_ACCOUNT_LIST. Both responses go through the
     * same listener, which expects data.users.
     */
    private fun doGetPanelAccount() {
        val params = JSONObject()
        val showProgressDialog = true
        var command: String = HomePortalCommands.PANEL_ACCOUNT
        if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit) {
            command = HomePortalCommands.PANEL_ACCOUNT_LIST
        }
        sendRESTCommand(
            command,
            GlobalInfo.sToken,
            params,
            PanelAccountResponseListener(this, showProgressDialog),
            PanelAccountErrorListener(this, showProgressDialog),
            showProgressDialog,
            null
        )
    }

    private class PanelAccountResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * The record whose id matches the current user's id becomes mMailData and fills the mail
         * text and status. Other records go to mAccounts only for a master. Example: users [self,
         * B, C] for a master gives mMailData=self, mAccounts=[B, C] and two rows, while a
         * non-master gets an empty mAccounts.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as Notification_Email_Report_Fragment
            val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {
                try {
                    // get user array
                    val userArray = responseJsonObject
                        .getJSONObject("data")
                        .getJSONArray("users")
                    if (userArray != null) {
                        // Clearing before refilling keeps repeated fetches, such as the one after
                        // each apply, from duplicating rows.
                        fragment.mAccountList.removeAllViews()
                        fragment.mAccounts.clear()

                        fragment.mAccounts = ArrayList()
                        val length = userArray.length()
                        for (i in 0 until length) {
                            val record = userArray.getJSONObject(i)
                            if (record != null) {
                                val userID = record.getString("id")
                                if (userID == GlobalInfo.sUserInfo.mUserID) {
                                    fragment.mMailData = record
                                    // A missing address shows as blank. A missing
                                    // send_email_report throws, which stops the loop, leaving
                                    // earlier records applied and skipping initSlaveBlock.
                                    val mail = record.optString("mail_address", "")
                                    fragment.mMailText.text = mail
                                    val status = record
                                        .getString("send_email_report").toReportSettingTitle()
                                    fragment.mMailStatus.text = status
                                } else {
                                    if (GlobalInfo.sIsMasterUser) {
                                        fragment.mAccounts.add(record)
                                    }
                                }
                            }
                        }
                        if (GlobalInfo.sIsMasterUser) {
                            fragment.initSlaveBlock()
                        }
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            }
        }
    }

    /**
     * Does nothing beyond what VolleyErrorListener does.
     */
    private class PanelAccountErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.PANEL_ACCOUNT_LIST) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    /**
     * Adds one row per entry in mAccounts. Each row is 50 dp high, converted to pixels by screen
     * density, so a density of 2.0 gives 100 px.
     */
    private fun initSlaveBlock() {
        mAccountList.removeAllViews()
        for (i in mAccounts.indices) {
            val userinfo = mAccounts[i]
            val scale = context.resources.displayMetrics.density
            val row = LayoutInflater.from(context).inflate(R.layout.notification_settings_list_row,
                null)
            val lparams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (50 * scale).toInt())
            row.layoutParams = lparams
            mAccountList.addView(row)
            val idtv = row.findViewById(R.id.value_text_view) as TextView
            val userID = userinfo.getString("id")
            idtv.text = userID
            val sttv = row.findViewById(R.id.settings_text_view) as TextView
            // getInt needs a numeric send_email_report. 0 maps to none, 1 to burglar, and 3 or any
            // other value to all.
            val status = userinfo.getInt("send_email_report")

            when (status) {
                0 -> sttv.setText(R.string.v2_none)
                1 -> sttv.setText(R.string.v2_burglar)
                3 -> sttv.setText(R.string.v2_all)
                else -> sttv.setText(R.string.v2_all)
            }
            // Each row captures its own record, so the dialog edits that account with isMain
            // false.
            row.setOnClickListener {
                showSettingsAlertDialog(false, userinfo)
            }
        }
    }

    /**
     * Uses the same row layout and status mapping as initSlaveBlock, but takes its rows from
     * mSettings.
     */
    private fun initExtraBlock() {
        mExtraList.removeAllViews()
        for (i in mSettings.indices) {
            val report = mSettings[i]
            val scale = context.resources.displayMetrics.density
            val row = LayoutInflater.from(context).inflate(R.layout.notification_settings_list_row,
                null)
            val lparams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (50 * scale).toInt())
            row.layoutParams = lparams
            mExtraList.addView(row)
            val idtv = row.findViewById(R.id.value_text_view) as TextView
            val mail = report.mValue
            idtv.text = mail
            val sttv = row.findViewById(R.id.settings_text_view) as TextView
            // mSetting must be a numeric string for parseInt. For example, "1" shows burglar and
            // "5" shows all.
            val status = Integer.parseInt(report.mSetting)
            when (status) {
                0 -> sttv.setText(R.string.v2_none)
                1 -> sttv.setText(R.string.v2_burglar)
                3 -> sttv.setText(R.string.v2_all)
                else -> sttv.setText(R.string.v2_all)
            }
            // Opens the add activity in edit form with this address.
            row.setOnClickListener {
                startEditEmail(report)
            }
        }
    }

    /**
     * The user's own level goes to USER_MAIL_REPORT as main_level. Another account's level goes to
     * REGISTER_USER_PUT with user_id and send_email_report read from the record. Either success
     * fetches the account list again so the rows reflect the server.
     */
    private fun doSetReportSettings(isMain: Boolean, settings: JSONObject) {
        val params = HashMap<String, String>()
        val status = settings.getString("send_email_report")
        if (isMain) {
            params["main_level"] = status
            val request = Command.makePostStringRequest(HomePortalCommands.commandPrefix,
                HomePortalCommands.USER_MAIL_REPORT,
                GlobalInfo.sToken,
                params,
                Response.Listener<String> { doGetPanelAccount() },
                NotificationEmailReportFragmentDoSetReportSettingsRequestClosure2)
            // The tag lets onPause cancel this POST.
            request.tag = mTagString
            VolleySingleton.getInstance(context).addToRequestQueue(request)
        } else {
            val userid = settings.getString("user_id")
            params["user_id"] = userid
            params["send_email_report"] = status
            val request = Command.makePostStringRequest(HomePortalCommands.commandPrefix,
                HomePortalCommands.REGISTER_USER_PUT,
                GlobalInfo.sToken,
                params,
                Response.Listener<String> { doGetPanelAccount() },
                NotificationEmailReportFragmentDoSetReportSettingsRequestClosure4)
            request.tag = mTagString
            VolleySingleton.getInstance(context).addToRequestQueue(request)
        }
    }

    /**
     * Called from onCreateView for a master user only, and again after any activity started here
     * returns.
     */
    private fun doGetUserReportSettings() {
        val params = JSONObject()
        val showProgressDialog = true
        sendRESTCommand(HomePortalCommands.GET_USER_MAIL_REPORT,
            GlobalInfo.sToken,
            params,
            UserReportSettingsResponseListener(this, showProgressDialog),
            UserReportSettingsErrorListener(this,
                showProgressDialog,
                HomePortalCommands.GET_USER_MAIL_REPORT),
            showProgressDialog,
            null)
    }

    private class UserReportSettingsResponseListener constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {
                try {
                    val fragment = referencedFragment as Notification_Email_Report_Fragment
                    fragment.mSettings.clear()
                    // parseJSON builds a fresh list. The clear only empties the list object that
                    // was replaced.
                    fragment.mSettings = fragment.parseJSON(responseJsonObject, "data")
                    LogUtils.d("climax.4secure", "[Extra Email] mSettings = " + fragment.mSettings)
                    fragment.initExtraBlock()
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            }
        }
    }

    private class UserReportSettingsErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    /**
     * Each element needs id, name, mail_address and send_email_report. A missing key stops the
     * loop, and the exception is caught here, so the caller gets the records parsed so far. For
     * example, three elements where the second lacks name gives a list of one.
     */
    private fun parseJSON(data: JSONObject, content: String): ArrayList<NewReportSettings> {
        var md: ArrayList<NewReportSettings> = ArrayList()
        try {
            val array = data.getJSONArray(content)
            val length = array.length()
            for (i in 0 until length) {
                val settings = array.getJSONObject(i)
                val id = settings.getString("id")
                val name = settings.getString("name")
                val mailAddress = settings.getString("mail_address")
                val sendEmailReport = settings.getString("send_email_report")
                val report = NewReportSettings(id,name,mailAddress,sendEmailReport)
                md.add(report)
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        return md
    }

    private fun startAddEmail() {
        // Starts the add activity with no extras.
        val intent = Intent(activity, Notification_Email_Add_Activity::class.java)
        requestCode = ADD_OK
        startActivityForResult(intent, requestCode)
    }

    private fun startEditEmail(report: NewReportSettings) {
        val intent = Intent(activity, Notification_Email_Add_Activity::class.java)
        // The report travels as an extra under "extraMail", so NewReportSettings must be a type
        // that putExtra accepts.
        intent.putExtra("extraMail", report)
        requestCode = ADD_OK
        startActivityForResult(intent, requestCode)
    }

    private fun startRemoveEmail() {
        val intent = Intent(activity, Notification_Email_Remove_Activity::class.java)
        // Passes the current extra list under "settings".
        intent.putExtra("settings", mSettings)
        requestCode = REMOVE_OK
        startActivityForResult(intent, requestCode)
    }

    /**
     * Fetches the extra list again after every returned activity, whatever the request or result
     * code, including a cancelled one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        doGetUserReportSettings()
    }


    companion object {

        /**
         * Plain construction with no arguments or bundle.
         */
        fun newInstance(): Notification_Email_Report_Fragment {
            return Notification_Email_Report_Fragment()
        }
    }
}
