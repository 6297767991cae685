/*
 * Lists the devices registered for push reports and lets the user delete a checked subset.
 * onResume fetches the list from the server and turns each JSON entry into a MobileInfo. The
 * result is published to mItems, while the adapter's check listener publishes the checked rows to
 * mSelection. Observers bound to the view lifecycle keep the empty hint, the adapter contents and
 * the delete button in step with those two values. Deleting asks for confirmation, sends the whole
 * selection in one command and closes the activity on success.
 */
package com.garlenex.fourSecure.drawerMenu.notification.pushSetting

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands

import java.lang.ref.WeakReference

import org.json.JSONObject

class MobileDeviceManagementFragment : CommandFragment() {

    companion object {
        fun newInstance(): MobileDeviceManagementFragment {
            return MobileDeviceManagementFragment()
        }
    }

    private lateinit var mApiCommandSender: ApiCommandSender

    private lateinit var mMobileRecyclerView: RecyclerView

    private lateinit var mMobileInfoAdapter: MobileInfoAdapter
    /**
     * Every assignment reaches the observer in observeData, which refreshes the adapter and the
     * empty hint together.
     */
    private val mItems = MutableLiveData<ArrayList<MobileInfoAdapter.MobileInfo>>()
    /**
     * Holds the checked devices as reported by the adapter; it decides the delete button state and
     * what the confirm dialog deletes.
     */
    private val mSelection = MutableLiveData<ArrayList<MobileInfoAdapter.MobileInfo>>()

    private lateinit var mEmptyHintTextView: TextView
    private lateinit var mCancelButton: Button
    private lateinit var mDeleteButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mobile_device_management, container, false)

        mApiCommandSender = ApiCommandSender(this)

        // Must run before observeData, because the mItems observer calls
        // mMobileInfoAdapter.setItems.
        initRecyclerView(view)

        mEmptyHintTextView = view.findViewById(R.id.empty_hint_text_view)

        mCancelButton = view.findViewById(R.id.cancel_button)
        mCancelButton.setOnClickListener { finishCurrentActivity() }
        mDeleteButton = view.findViewById(R.id.delete_button)
        mDeleteButton.setOnClickListener { showConfirmDeleteDialog() }

        // Nothing is checked yet; the mSelection observer enables deletion once the adapter
        // reports a non-empty selection.
        enableDeleteButton(false)

        // Registered last because the callbacks touch the hint, button and adapter assigned above;
        // mItems already holds a value, so its observer fires once the view lifecycle is active.
        observeData()

        return view
    }

    override fun onResume() {
        super.onResume()
        // Refetched on every resume, and each successful response replaces the whole list.
        doGetReportPushToken()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Detaches the observers added in observeData so they stop referring to this destroyed
        // view; a new view registers fresh ones.
        mItems.removeObservers(viewLifecycleOwner)
        mSelection.removeObservers(viewLifecycleOwner)
    }

    private fun initRecyclerView(view: View) {
        mMobileRecyclerView = view.findViewById(R.id.mobile_device_info_recycler_view)
        mMobileRecyclerView.setHasFixedSize(true)

        mMobileRecyclerView.layoutManager = LinearLayoutManager(context)

        mMobileInfoAdapter = MobileInfoAdapter(WeakReference(context))
        mMobileInfoAdapter.mConfiguration =
            MobileInfoAdapter.Configuration(true, GlobalInfo.sIsMasterUser)
        // A null selection is stored as is, and the observer treats it like an empty one.
        mMobileInfoAdapter.setOnCheckedListener(object : MobileInfoAdapter.OnCheckedListener {
            override fun onChecked(selection: ArrayList<MobileInfoAdapter.MobileInfo>?) {
                mSelection.value = selection
            }
        })

        // An empty list is installed at once so the adapter has data before the first response
        // arrives; the observer then shows the empty hint.
        val items = ArrayList<MobileInfoAdapter.MobileInfo>()
        mItems.value = items
        mMobileInfoAdapter.setItems(items)
        mMobileRecyclerView.adapter = mMobileInfoAdapter
    }

    private fun observeData() {
        mItems.observe(viewLifecycleOwner, Observer { items ->
            items?.let {
                // Only an empty list forces the button off; for a non-empty list the button state
                // stays driven by mSelection.
                if (items.isEmpty()) enableDeleteButton(false)
                // The hint is only shown when there are no devices to list
                mEmptyHintTextView.visibility = when (items.isEmpty()) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
                mMobileInfoAdapter.setItems(items)
            }
        })

        // For example, two checked rows give size 2 and enable deletion; clearing every row or a
        // null selection disables it.
        mSelection.observe(viewLifecycleOwner, Observer { selection ->
            if (selection == null) enableDeleteButton(false)
            else enableDeleteButton(selection.size > 0)
        })
    }

    private fun enableDeleteButton(isEnable: Boolean) {
        mDeleteButton.isEnabled = isEnable
    }

    private fun doGetReportPushToken() {
        mApiCommandSender.doGetReportPushToken(true,
            object : ApiCommandSender.OnSendCommandListener {
                override fun onPreExecute() {
                }

                override fun onResponse(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    // When the check fails, the current list is left unchanged.
                    val result =
                        checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                    if (result) {
                        // getJSONArray throws if "data" is missing or not an array, while each
                        // field below falls back to an empty string when absent.
                        val data = responseJsonObject.getJSONArray("data")

                        val items =
                            ArrayList<MobileInfoAdapter.MobileInfo>()
                        // Entries keep the server's order; an empty array yields an empty list,
                        // which shows the hint and disables delete.
                        for (i in 0 until data.length()) {
                            val item = data.getJSONObject(i)

                            val id = item.optString("id", "")
                            val token = item.optString("token", "")
                            val entry = item.optString("entry", "")
                            val account = item.optString("account", "")
                            val userId = item.optString("user_id", "")
                            val lastLoginTime = item.optString("last_login_time", "")
                            val phoneModel = item.optString("phone_model", "")
                            val phoneName = item.optString("phone_name", "")
                            val type = item.optString("type", "")

                            items.add(
                                MobileInfoAdapter.MobileInfo(
                                    id,
                                    token,
                                    entry,
                                    account,
                                    userId,
                                    lastLoginTime,
                                    phoneModel,
                                    phoneName,
                                    type
                                )
                            )
                        }

                        mItems.value = items
                    }
                }

                // Network errors leave the list as it was, and nothing is shown here.
                override fun onErrorResponse(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {}
            })
    }

    /**
     * Only the positive button acts; cancelling by back or by an outside touch leaves the
     * selection untouched.
     */
    private fun showConfirmDeleteDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.v2_mg_confirm_delete)
        builder.setPositiveButton(
            R.string.v2_ok
        ) { dialogInterface, _ ->
            dialogInterface.dismiss()

            // Reads the selection at confirmation time, not when the dialog opened; a null
            // selection sends nothing.
            mSelection.value?.let { doDeleteReportPushTokens(it) }
        }

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

    private fun doDeleteReportPushTokens(selection: ArrayList<MobileInfoAdapter.MobileInfo>) {
        // All selected devices go in a single REPORT_PUSH_TOKEN_DELETE request.
        mApiCommandSender.doDeleteCommand(HomePortalCommands.REPORT_PUSH_TOKEN_DELETE,
            selection, object : ApiCommandSender.OnSendCommandListener {
                override fun onPreExecute() {
                    showCommandSentDialog()
                }

                override fun onResponse(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    // The progress dialog opened in onPreExecute is cleared on both the response
                    // path and the error path.
                    clearCommandSentDialog()

                    val result =
                        checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                    // Success closes the activity rather than refreshing the list; on failure the
                    // screen stays open with the selection intact.
                    if (result) finishCurrentActivity()
                }

                override fun onErrorResponse(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                    // An error only clears the progress dialog, so the list and the selection
                    // remain for another attempt.
                    clearCommandSentDialog()
                }
            })
    }
}
