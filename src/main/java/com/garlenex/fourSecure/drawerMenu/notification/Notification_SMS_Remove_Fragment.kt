/*
 * Shows the report settings passed in the host activity's intent as a checkbox list and sends the
 * checked values to the server for removal. The adapter reads the fragment's mSettings directly
 * and puts a section header at row 0. Each checkbox toggle calls back into the fragment to add or
 * drop the value in mRemoveSms, keeping mDeleteArray the same length. The delete button sends
 * USER_SMS_REPORT with both lists as parallel JSON arrays. A successful reply sets the activity
 * result and closes it, and pausing cancels requests carrying this fragment's tag.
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

class Notification_SMS_Remove_Fragment : CommandFragment() {

    /**
     * Result code passed to the host activity's setResult once the server accepts the removal.
     */
    private val resultCode = 1
    private var mSettings: ArrayList<NewReportSettings> = ArrayList()
    private var mAdapter: ReportSettingsListAdapter? = null
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Values the user has checked, in the order they were checked; mDeleteArray holds one "delete"
     * per entry, so index i of both lists forms one pair in the request.
     */
    private var mRemoveSms: ArrayList<String> = ArrayList()
    private var mDeleteArray: ArrayList<String> = ArrayList()

    override fun onPause() {
        super.onPause()
        // Drops pending requests tagged with mTagString, so no reply is handled after the fragment
        // pauses.
        VolleySingleton.getInstance(MyApplication.instance).requestQueue.cancelAll(mTagString)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = activity as AppCompatActivity
        val supportActionBar = activity.supportActionBar
        supportActionBar?.setTitle(R.string.v2_email_setting)
        val view = inflater.inflate(R.layout.fragment_notification_remove_sms, container, false)

        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)

        // The adapter holds only a reference to this fragment, not the data, so one instance can
        // be reused when the view is recreated.
        if (mAdapter == null) {
            mAdapter = ReportSettingsListAdapter(this)
        }

        if (mAdapter != null){
            mRecyclerView.adapter = mAdapter
        }

        val mCancelButton1: Button = view.findViewById(R.id.cancel_button)
        val mDeleteButton: Button = view.findViewById(R.id.delete_button)
        // The adapter reads mFragment.mSettings on every call, so replacing the list after
        // attaching the adapter needs only the notify below to show the new rows.
        mSettings = requireActivity().intent.getSerializableExtra("settings") as ArrayList<NewReportSettings>
        mAdapter!!.notifyDataSetChanged()


        mCancelButton1.setOnClickListener {
            finishCurrentActivity()
        }

        mDeleteButton.setOnClickListener {
            if (mRemoveSms.size != 0){//發送給server刪除選取的report SMS
                doRemoveExtraSMS()
            }
        }
        return view
    }

    /**
     * Called by the adapter when a box becomes checked; it appends to both lists together so their
     * sizes stay equal.
     */
    private fun doGetUserSelect(emailaddress: String) {
        mRemoveSms.add(emailaddress)
        mDeleteArray.add("delete")
    }

    /**
     * Reverses doGetUserSelect by removing the first matching value and one "delete" entry, which
     * keeps the two lists the same length.
     */
    private fun doCancelUserSelect(emailaddress: String) {
        mRemoveSms.remove(emailaddress)
        mDeleteArray.remove("delete")
    }

    private fun doRemoveExtraSMS() {
        val params = JSONObject()
        val showProgressDialog = true
        val smsarray = JSONArray()
        val deletearray = JSONArray()

        // Copies the pairs in order; for two checked values A and B this gives extra_phone [A, B]
        // and extra_level ["delete", "delete"].
        for (i in 0 until mRemoveSms.size){
            smsarray.put(mRemoveSms[i])
            deletearray.put(mDeleteArray[i])
        }

        try {
            params.put("main_level", "0")
            params.put("extra_phone", smsarray)
            params.put("extra_level", deletearray)
        }catch (e : JSONException){

        }
        // The response listener later casts its referencedFragment back to this fragment to set
        // the result and finish.
        sendRESTCommand(HomePortalCommands.USER_SMS_REPORT, GlobalInfo.sToken, params, RemoveExtraSMSResponseListener(this, showProgressDialog), RemoveExtraSMSErrorListener(this, showProgressDialog), showProgressDialog, null)
    }


    /**
     * Fields are nullable and used with ?. because the same holder also wraps the header layout,
     * which onBindViewHolder reads only through section_text.
     */
    private class ListRowViewHolder internal constructor(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mValueTextView: TextView? = null
        var mSettingsTextView: TextView? = null
        var mSelectDelete: CheckBox? = null
        init {
            mValueTextView = mRoot.findViewById(R.id.value_text_view)
            mSettingsTextView = mRoot.findViewById(R.id.settings_text_view)
            mSelectDelete = mRoot.findViewById(R.id.delete_select)
        }
    }

    /**
     * Lists a header row followed by one row per entry in the fragment's mSettings.
     */
    private class ReportSettingsListAdapter internal constructor(val mFragment: Notification_SMS_Remove_Fragment) : RecyclerView.Adapter<ListRowViewHolder>() {
        /**
         * Checked state is keyed by adapter position, where data rows start at 1, not by index
         * into mSettings.
         */
        var mCheckedIds: SparseBooleanArray = SparseBooleanArray()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val layoutInflater = LayoutInflater.from(mFragment.activity)
            return if (viewType == ROW_TYPE_DATA) {
                val view = layoutInflater.inflate(R.layout.notification_settings_list_row,
                        parent, false)
                ListRowViewHolder(view)
            } else {
                val view = layoutInflater.inflate(R.layout.notfication_list_section,
                        parent, false)
                ListRowViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            // Row 0 is the header; the data row at position p shows mSettings[p - 1], so with
            // three settings, positions 1 to 3 map to indices 0 to 2.
            if (position != 0){
                val pos = position-1
                holder.mSelectDelete?.visibility = View.VISIBLE
                val settings = mFragment.mSettings[pos]
                holder.mValueTextView?.text = settings.mValue
                holder.mSettingsTextView?.text = settings.mSetting.toReportSettingTitle()
                holder.mRoot.isEnabled = false
                holder.mSelectDelete?.isChecked = mCheckedIds[position]
                // The listener is replaced on each bind and captures this row's position and
                // value; it flips the stored state rather than reading the box.
                holder.mSelectDelete?.setOnClickListener {
                    checkCheckBox(position, !mCheckedIds.get(position), settings.mValue)
                }
            }else{
                val title = holder.mRoot.findViewById<TextView>(R.id.section_text)
                title.text = mFragment.getString(R.string.v2_sms_extra_report_list)
            }
        }

        /**
         * Stores or deletes the position's flag, forwards the value to the fragment's selection
         * lists, then redraws every row so recycled holders match mCheckedIds.
         */
        fun checkCheckBox(pos: Int, value: Boolean, email: String) {
            if (value) {
                mCheckedIds.put(pos, true)
                mFragment.doGetUserSelect(email)
            } else {
                mCheckedIds.delete(pos)
                mFragment.doCancelUserSelect(email)
            }
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                ROW_TYPE_SECTION_HEADER
            } else ROW_TYPE_DATA
        }

        override fun getItemCount(): Int {
            // The +1 is for the header row, so an empty list still shows the header.
            return mFragment.mSettings.size+1
        }

    }

    companion object {
        val ROW_TYPE_SECTION_HEADER = 1
        val ROW_TYPE_DATA = 2
        fun newInstance() : Notification_SMS_Remove_Fragment{
           return Notification_SMS_Remove_Fragment()
        }
    }

    /**
     * Sets result code 1 with an empty intent and finishes only when
     * checkCommandResponseAndShowServerErrorToast accepts the response; otherwise nothing else
     * runs here.
     */
    private class RemoveExtraSMSResponseListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result){
                val fragment = referencedFragment as Notification_SMS_Remove_Fragment
                val intent = Intent()
                fragment.requireActivity().setResult(fragment.resultCode, intent)
                fragment.finishCurrentActivity()
            }
        }
    }

    private class RemoveExtraSMSErrorListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.USER_SMS_REPORT) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }
}
