/*
 * Lists the report settings handed in through the activity intent as one header row followed by
 * one checkbox row per entry. Ticking a row records its value in mRemoveEmail and adds a matching
 * "delete" marker to mDeleteArray. The delete button turns both lists into a USER_MAIL_REPORT
 * request. If the server response passes its check, the activity returns resultCode and finishes,
 * and onPause drops any request still pending.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Notification_Email_Remove_Fragment : CommandFragment() {

    /**
     * Passed to setResult after a successful removal, so the activity that launched this screen
     * can see that entries were deleted.
     */
    private val resultCode = 1
    private var mAdapter: ReportSettingsListAdapter? = null
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Replaced in onCreateView from the intent extra. The adapter reads it directly, with indexes
     * shifted by one for the header row.
     */
    internal var mSettings = ArrayList<NewReportSettings>()
    /**
     * Kept parallel with mDeleteArray: every add or remove here is paired with one there, because
     * doRemoveExtraEmail reads both lists with the same index.
     */
    internal var mRemoveEmail = ArrayList<String>()
    private var mDeleteArray = ArrayList<String>()

    companion object {
        // Readable from anywhere but only settable here. getItemViewType returns the header type
        // for position 0 and the data type for every other position.
        var ROW_TYPE_SECTION_HEADER = 1
            private set
        var ROW_TYPE_DATA           = 2
            private set

        fun newInstance(): Notification_Email_Remove_Fragment = Notification_Email_Remove_Fragment()
    }

    /**
     * One holder class serves both layouts. These lookups are nullable because findViewById
     * returns null for ids that the inflated layout does not contain.
     */
    private class ListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mValueTextView: TextView? = mRoot.findViewById(R.id.value_text_view)
        var mSettingsTextView: TextView? = mRoot.findViewById(R.id.settings_text_view)
        var mSelectDelete : CheckBox? = mRoot.findViewById(R.id.delete_select)
    }

    private class ReportSettingsListAdapter(val mFragment: Notification_Email_Remove_Fragment) : RecyclerView.Adapter<ListRowViewHolder>() {
        /**
         * Keyed by adapter position, not by list index, so the row at position 1 (mSettings[0]) is
         * stored under key 1.
         */
        var mCheckedIds = SparseBooleanArray()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val holder: ListRowViewHolder
            val layoutInflater = LayoutInflater.from(mFragment.activity)

            // Any view type other than ROW_TYPE_DATA gets the section header layout.
            holder = if (viewType == ROW_TYPE_DATA) {
                val view = layoutInflater.inflate(R.layout.notification_settings_list_row, parent, false)
                ListRowViewHolder(view)
            } else {
                val view = layoutInflater.inflate(R.layout.notfication_list_section, parent, false)
                ListRowViewHolder(view)
            }
            return holder
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            if (position != 0) {
                // Position 0 is the header, so the row at position 3 shows mSettings[2].
                val pos = position - 1
                holder.mSelectDelete?.setVisibility(View.VISIBLE)
                val settings = mFragment.mSettings[pos]
                holder.mValueTextView?.text = settings.mValue
                holder.mSettingsTextView?.text = settings.mSetting.toReportSettingTitle()
                holder.mRoot.isEnabled = false
                // Rows are recycled, so the checked state is restored from mCheckedIds on every
                // bind. A key that is absent reads as false.
                holder.mSelectDelete?.isChecked = mCheckedIds.get(position)
                holder.mSelectDelete?.setOnClickListener {
                    // The toggle follows mCheckedIds rather than the checkbox's own state, and it
                    // uses the position and entry captured at bind time.
                    if (!mCheckedIds.get(position)) {
                        checkCheckBox(position, true, settings.mValue)
                    }
                    else {
                        checkCheckBox(position, false, settings.mValue)
                    }
                }
            } else {
                val title = holder.mRoot.findViewById<TextView>(R.id.section_text)
                title.text = mFragment.getString(R.string.v2_email_extra_report_list)
            }
        }

        /**
         * Updates the checked map and the fragment's removal lists together. notifyDataSetChanged
         * then rebinds every row so the checkboxes match the map.
         */
        fun checkCheckBox(pos: Int, value : Boolean, email : String) {
            if (value) {
                mCheckedIds.put(pos, true)
                mFragment.doGetUserSelect(email)
            }
            else {
                mCheckedIds.delete(pos)
                mFragment.doCancelUserSelect(email)
            }
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int = if (position == 0) ROW_TYPE_SECTION_HEADER else ROW_TYPE_DATA

        /**
         * One extra row for the header, so an empty settings list still shows one row.
         */
        override fun getItemCount(): Int = mFragment.mSettings.size + 1
    }

    private fun doGetUserSelect(emailaddress : String) {
        mRemoveEmail.add(emailaddress)
        mDeleteArray.add("delete")
    }

    private fun doCancelUserSelect(emailaddress: String) {
        // Removes the first matching address and one "delete" marker, so the two lists stay the
        // same length.
        mRemoveEmail.remove(emailaddress)
        mDeleteArray.remove("delete")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Set title in actionbar.
        val actionBar = (this.activity as AppCompatActivity).supportActionBar
        actionBar?.setTitle(R.string.v2_email_setting)

        val view = inflater.inflate(R.layout.fragment_notification_remove_email, container, false)
        mRecyclerView = view.findViewById(com.garlenex.homeportal.us.R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        // The adapter is created only once per fragment instance and is reused if the view is
        // created again.
        mAdapter = mAdapter ?: ReportSettingsListAdapter(this)
        mAdapter?.let { mRecyclerView.adapter = it }

        val mCancelButton = view.findViewById<Button>(com.garlenex.homeportal.us.R.id.cancel_button)
        val mDeleteButton = view.findViewById<Button>(R.id.delete_button)
        // The launching intent must carry a serializable list under "settings"; without it this
        // cast fails. The adapter reads mSettings, so it is notified after the list is replaced.
        mSettings = requireActivity().intent.getSerializableExtra("settings") as ArrayList<NewReportSettings>
        mAdapter!!.notifyDataSetChanged()
        mCancelButton.setOnClickListener { finishCurrentActivity() }

        mDeleteButton.setOnClickListener {
            // Pressing delete with nothing selected sends no request.
            if (mRemoveEmail.size != 0) {
                doRemoveExtraEmail()
            }
        }
        return view
    }

    /**
     * Builds the request body from the parallel lists. For example, two selected addresses A and B
     * give extra_mail [A, B], extra_level ["delete", "delete"] and main_level "0".
     */
    private fun doRemoveExtraEmail() {
        val params = JSONObject()
        val showProgressDialog = true
        val emailarray = JSONArray()
        val deletearray = JSONArray()

        for (i in 0 until mRemoveEmail.size) {
            emailarray.put(mRemoveEmail[i])
            deletearray.put(mDeleteArray[i])
        }
        try {
            params.put("main_level", "0")
            params.put("extra_mail", emailarray)
            params.put("extra_level", deletearray)
        } catch (e: JSONException) {
        }

        // The token comes from GlobalInfo, and the same true showProgressDialog flag is passed to
        // the command and to both listeners.
        sendRESTCommand(HomePortalCommands.USER_MAIL_REPORT, GlobalInfo.sToken, params,
                RemoveExtraEmailResponseListener(this, showProgressDialog),
                RemoveExtraEmailErrorListener(this, showProgressDialog),
                showProgressDialog, null)
    }

    override fun onPause() {
        super.onPause()
        // Cancel all pending requests in the queue during onPause().
        VolleySingleton.getInstance(MyApplication.getInstance()).requestQueue.cancelAll(mTagString)
    }

    private class RemoveExtraEmailResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // When the check fails, the activity stays open and the current selections are kept.
            var result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {
                // This cast holds because only this fragment creates the listener, passing itself.
                val fragment = referencedFragment as Notification_Email_Remove_Fragment
                val intent = Intent()
                fragment.requireActivity().setResult(fragment.resultCode, intent)
                fragment.finishCurrentActivity()
            }
        }
    }

    private class RemoveExtraEmailErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.USER_MAIL_REPORT) {
        /**
         * Adds nothing here; errors for USER_MAIL_REPORT are left to the VolleyErrorListener base
         * class.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }
}
