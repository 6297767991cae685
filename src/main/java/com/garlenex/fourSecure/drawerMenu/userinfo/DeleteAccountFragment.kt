/*
 * Lists the panel's accounts from the server, lets the user tick some of them, and asks the server
 * to delete the ticked ones after a confirmation dialog. Each onResume calls doGetPanelAccount,
 * which refills mAccounts and refreshes the adapter. Checkbox listeners in AccountsAdapter keep
 * mSelection up to date and switch the delete button on or off. The delete button opens
 * showDeleteConfirmDialog, whose Delete button passes mSelection to doDeleteSlaveAccount; on
 * success the selection is cleared and the list is reloaded.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

class DeleteAccountFragment : CommandFragment() {

    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place; assigning
     * a new list here would leave the adapter showing stale rows.
     */
    private val mAccounts = arrayListOf<AccountInfo>()
    /**
     * Holds the userId values (not the ids) of ticked rows, with no duplicates, and its size
     * decides whether the delete button is enabled. Reloading the list does not clear it, so a row
     * stays ticked after onResume fetches again.
     */
    private val mSelection = arrayListOf<String>()

    private lateinit var mAccountRecyclerView: RecyclerView
    private lateinit var mAccountsAdapter: AccountsAdapter

    private lateinit var mEmptyListHintTextView: TextView

    private lateinit var mDeleteButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_delete_account, container, false)

        mEmptyListHintTextView = view.findViewById(R.id.empty_hint_text_view)

        initRecyclerView(view)
        initButtons(view)

        return view
    }

    /**
     * Fetching on every resume refreshes the list whenever the user comes back to this screen.
     */
    override fun onResume() {
        super.onResume()
        doGetPanelAccount()
    }


    override fun onDestroy() {
        super.onDestroy()
        mAccounts.clear()
        mSelection.clear()
    }


    private fun initRecyclerView(view: View) {
        mAccountRecyclerView = view.findViewById(R.id.account_recycler_view)
        mAccountRecyclerView.setHasFixedSize(true)
        mAccountRecyclerView.layoutManager = LinearLayoutManager(context)
        mAccountsAdapter = AccountsAdapter(mAccounts)
        mAccountRecyclerView.adapter = mAccountsAdapter
    }

    private fun initButtons(view: View) {
        val cancelButton = view.findViewById<Button>(com.garlenex.homeportal.us.R.id.cancel_button)
        // Cancel closes the hosting activity without sending any delete request.
        cancelButton.setOnClickListener { finishCurrentActivity() }

        mDeleteButton = view.findViewById(R.id.delete_button)
        mDeleteButton.setOnClickListener { showDeleteConfirmDialog() }
        // Starts disabled because nothing is ticked yet; the checkbox listener enables it once
        // mSelection has an entry.
        enableDeleteButton(false)
    }

    fun enableDeleteButton(isEnable: Boolean) {
        mDeleteButton.isEnabled = isEnable
    }

    /**
     * Sends PANEL_ACCOUNT with empty params and the global token. On a successful response with a
     * non-empty "data" array, it rebuilds mAccounts from each entry's "id" and "user_id", using
     * empty strings for missing keys.
     */
    fun doGetPanelAccount() {
        val command = HomePortalCommands.PANEL_ACCOUNT
        val params = JSONObject()
        val showProgressDialog = true

        sendRESTCommand(command, GlobalInfo.sToken, params,
            object : VolleyResponseListener(this, showProgressDialog) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    // If the result check fails or "data" is missing or empty, nothing changes:
                    // mAccounts keeps its previous rows and the empty hint keeps its previous
                    // visibility.
                    if (result && responseJsonObject.has("data") && responseJsonObject.getJSONArray("data").length() > 0) {
                        val datas = responseJsonObject.getJSONArray("data")
                        mAccounts.clear()

                        for (i in 0 until datas.length()) {
                            val data = datas.getJSONObject(i)

                            // The signed-in user's own account is not offered for deletion
                            val id = data.optString("id", "")
                            if (id == GlobalInfo.sUserID) {
                                continue
                            }

                            val userId = data.optString("user_id", "")
                            val accountInfo = AccountInfo(id, userId)
                            mAccounts.add(accountInfo)
                        }

                        mAccountsAdapter.notifyDataSetChanged()

                        // Example: three entries, one of them matching sUserID, leave two rows and
                        // hide the hint; a single entry that is the user's own account leaves zero
                        // rows and shows the hint.
                        mEmptyListHintTextView.visibility = when(mAccounts.size) {
                            0 -> View.VISIBLE
                            else -> View.GONE
                        }
                    }
                }
            },
            object : VolleyErrorListener(this@DeleteAccountFragment, showProgressDialog, command) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                }
            },
            showProgressDialog,
            null
        )
    }

    private fun showDeleteConfirmDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.v2_mg_confirm_delete)
        builder.setPositiveButton(R.string.v2_delete) { _, _ ->
            doDeleteSlaveAccount(mSelection)
        }
        builder.setNegativeButton(R.string.v2_cancel) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        // Back and outside touches do not close the dialog, so the user must choose Delete or
        // Cancel.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        mDialogs.add(dialog)
        dialog.show()
    }

    private fun doDeleteSlaveAccount(items: ArrayList<String>) {
        // An empty selection sends no request.
        if (items.size > 0) {
            val command = HomePortalCommands.REGISTER_USER_DELETE
            val params = JSONObject()
            // Selected user ids are sent as one ", "-separated string
            var value = ""
            // Example: items ["u1", "u2"] produce "u1, u2, ", which keeps the trailing separator.
            items.forEach { item -> value += item + ", " }
            params.put("user_id", value)
            val showProgressDialog = true

            sendRESTCommand(command, GlobalInfo.sToken, params,
                object : VolleyResponseListener(this, showProgressDialog) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                        // The selection is cleared and the button disabled before the reload, so
                        // no deleted userIds remain selected. The reload runs through
                        // referencedFragment, cast to this class.
                        if (result) {
                            mSelection.clear()
                            enableDeleteButton(false)
                            (referencedFragment as DeleteAccountFragment).doGetPanelAccount()
                        }
                    }
                },
                object : VolleyErrorListener(this@DeleteAccountFragment, showProgressDialog, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                    }
                },
                showProgressDialog,
                null
            )
        }
    }


    /**
     * Declared inner so that it can reach the fragment's mSelection and enableDeleteButton.
     */
    inner class AccountsAdapter(val items: ArrayList<AccountInfo>): RecyclerView.Adapter<AccountsAdapter.AccountViewHolder>() {
        private val mLayoutInflater: LayoutInflater by lazy { LayoutInflater.from(context) }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
            val view = mLayoutInflater.inflate(R.layout.account_list_item, parent, false)
            return AccountViewHolder(view)
        }

        override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
            val accountInfo = items[position]
            val userId = accountInfo.userId

            // The listener is replaced before isChecked is set below, so a recycled holder no
            // longer carries the previous row's listener. Otherwise, setting the checkbox state
            // would add or remove the old row's userId.
            holder.checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        if (!mSelection.contains(userId)) {
                            mSelection.add(userId)
                        }
                    } else if (!isChecked) {
                        if (mSelection.contains(userId)) {
                            mSelection.remove(userId)
                        }
                    }

                    enableDeleteButton(mSelection.size > 0)
                }
            })

            // Restores the tick from mSelection because holders are reused. This fires the new
            // listener, which only re-adds or removes this same userId, so mSelection keeps its
            // contents and the button state is recomputed.
            holder.checkBox.isChecked = mSelection.contains(userId)
            // The row shows id, while selection and deletion use userId.
            holder.accountIdTextView.text = accountInfo.id
        }

        override fun getItemCount(): Int {
            return items.size
        }


        inner class AccountViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val checkBox = itemView.findViewById<CheckBox>(R.id.delete_select_check_box)
            val accountIdTextView = itemView.findViewById<TextView>(R.id.account_id_text_view)
        }
    }


    /**
     * id is displayed and compared with GlobalInfo.sUserID; userId is the value ticked and sent in
     * the delete request.
     */
    data class AccountInfo(
        val id: String,
        val userId: String
    )



    companion object {
        fun newInstance() = DeleteAccountFragment()
    }
}
