/*
 * Shows the rules held by RulesCenter as a list of rows, each with a name and an enable switch,
 * and lets the user enable or disable a rule, open it, create one, or delete it where
 * GlobalInfo.sXML_Version is not 2. onCreateView builds the adapter and the data-center listeners
 * and starts rule polling. A successful device update then asks for rule data, and a successful
 * rule update recomputes the empty state and redraws the list. onResume requests scene, device and
 * group data and subscribes to websocket DEVICE_STATUS changes, which onPause removes again.
 * Toggles send HA_RULE_ENABLE from here, while a confirmed delete is handed to
 * RuleFragmentShowDeleteRuleDialogClosure.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.Rule
import com.garlenex.fourSecure.models.RulesCenter
import com.garlenex.fourSecure.models.ScenesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class RuleFragment: PollingCommandFragment() {
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: RuleListAdapter
    /**
     * Stays null until onCreateOptionsMenu runs, and stays null when the XML version is 2, so
     * checkEmptyList reaches it only through safe calls.
     */
    private var mMenuItemAddButton: MenuItem? = null

    /**
     * The same view serves as the "no device" message and as the empty-rules placeholder, and
     * checkEmptyList casts it to TextView to set the text.
     */
    private lateinit var mListEmptyView: View

    /**
     * Reads rows straight from the list it is given and calls back into the fragment for toggling,
     * deleting and opening a rule.
     */
    private class RuleListAdapter(private val mItems: ArrayList<Rule>, private val mFragment: RuleFragment):
            RecyclerView.Adapter<RuleListRowViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleListRowViewHolder {
            val v = LayoutInflater.from(mFragment.context).inflate(R.layout.rule_list_row, parent, false)
            return RuleListRowViewHolder(v)
        }

        /**
         * Listeners are attached on every bind and look up the row through adapterPosition when
         * the event fires, so a recycled holder acts on the rule it currently shows, not the one
         * it was first bound to.
         */
        override fun onBindViewHolder(holder: RuleListRowViewHolder, position: Int) {
            val item = mItems[position]
            holder.mNameTextView.text = item.mName
            // isChecked is set before the new listener is attached, so a listener left from an
            // earlier bind may fire here. It only writes the same value back and sends nothing,
            // because the button is not pressed.
            holder.mToggle.isChecked = item.mEnable

            holder.mToggle.setOnCheckedChangeListener({
                button, isChecked ->
                val pos = holder.adapterPosition
                // NO_POSITION means the holder is no longer tied to a row, and indexing with it
                // would fail.
                if (pos == RecyclerView.NO_POSITION) return@setOnCheckedChangeListener
                val i = mItems[pos]
                // The model is updated before the pressed check because doToggleRule builds its
                // payload from mEnable.
                i.mEnable = isChecked
                // only send the command for user-initiated changes
                if(button.isPressed) {
                    mFragment.doToggleRule(i)
                }
            })

            // Rows bound while the XML version is 2 get no long-click listener, so deleting is not
            // offered there.
            if (GlobalInfo.sXML_Version != 2) {
                holder.mRoot.setOnLongClickListener({
                    val pos = holder.adapterPosition
                    if (pos == RecyclerView.NO_POSITION) return@setOnLongClickListener false
                    val i = mItems[pos]
                    mFragment.showDeleteDialog(i)
                    true
                })
            }

            holder.mRoot.setOnClickListener({
                val pos = holder.adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                val i = mItems[pos]
                mFragment.startNewActivity(false, RuleDetailActivity.newIntent(mFragment.context, i))
            })
        }

        override fun getItemCount(): Int {
            return mItems.size
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)

        val v = inflater.inflate(R.layout.fragment_rules, container, false)

        mListEmptyView = v.findViewById(R.id.list_empty)

        mAdapter = RuleListAdapter(RulesCenter.instace.rules, this)

        mRecyclerView = v.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter

        // These listeners are stored in inherited fields so that onResume, the device listener and
        // the delete handler can reuse them; failures are ignored.
        mRulesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedSuccessful() {
                // Updates visibility first, then redraws the rows from the current data.
                checkEmptyList()
                mAdapter.notifyDataSetChanged()
            }

            override fun onDataUpdatedFailed() {

            }
        }

        // A successful device update triggers a rule update, so that the empty-state check runs
        // against the new device count.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedSuccessful() {
                if(mRulesCenterListener != null) {
                    RulesCenter.instace.requestDataUpdate(null, this@RuleFragment, mRulesCenterListener!!, true)
                }
            }

            override fun onDataUpdatedFailed() {

            }
        }

        mScenesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedSuccessful() {

            }

            override fun onDataUpdatedFailed() {

            }
        }

        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedSuccessful() {

            }

            override fun onDataUpdatedFailed() {

            }
        }

        // Rule polling starts when the view is created, while the other data requests run on every
        // onResume.
        startPollingRulesCenterPeriodically(null)

        return v
    }

    override fun onResume() {
        super.onResume()

        if (mScenesCenterListener != null) {
            ScenesCenter.instace.requestDataUpdate(null, this, mScenesCenterListener!!, true)
        }

        if (mDevicesCenterListener != null) {
            // The websocket subscription is keyed by "DEVICE_STATUS" and this class's name.
            // onPause removes it with the same key, so both must stay in step.
            DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, true)
            //listen to websocket data change
            WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", this::class.java.toString(), mDevicesCenterListener)
        }

        if (mGroupsCenterListener != null) {
            GroupsCenter.instace.requestDataUpdate(null, this, mGroupsCenterListener!!, true)
        }
    }

    override fun onPause() {
        super.onPause()

        //stop listening to websocket data change
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", this::class.java.toString())
    }

    /**
     * Three states. With 0 devices, the list and the add button are hidden and the no-device text
     * is shown. With 3 devices and 0 rules, the add button is visible and the placeholder is
     * shown. With 3 devices and 2 rules, the list is shown.
     */
    private fun checkEmptyList() {
        if(DevicesCenter.getInstace().devices.size == 0) {
            mMenuItemAddButton?.isVisible = false

            mRecyclerView.visibility = View.GONE
            mListEmptyView.visibility = View.VISIBLE

            val emptyView = mListEmptyView as TextView
            emptyView.setText(R.string.v2_mg_no_device_found)
        } else {
            mMenuItemAddButton?.isVisible = true

            if (RulesCenter.instace.rules.size > 0) {
                mRecyclerView.visibility = View.VISIBLE
                mListEmptyView.visibility = View.GONE
            } else {
                mRecyclerView.visibility = View.GONE
                mListEmptyView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sends HA_RULE_ENABLE with a body such as {"no": rule.mNo, "enable": "1"}, where the flag is
     * the string "1" or "0". A JSONException is only logged, and the request is still sent.
     */
    private fun doToggleRule(rule: Rule) {
        val rootObject = JSONObject()
        val enable = if(rule.mEnable) "1" else "0"
        try {
            rootObject.put("no", rule.mNo)
            rootObject.put("enable", enable)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        val showProgressDialog = true
        sendRESTCommand(
                HomePortalCommands.HA_RULE_ENABLE,
                GlobalInfo.sToken,
                rootObject,
                object : VolleyResponseListener(this, showProgressDialog) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // A failed server result only produces the toast, and the switch and
                        // mEnable keep their new value.
                        checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    }
                },
                object : VolleyErrorListener(this@RuleFragment,showProgressDialog, HomePortalCommands.HA_RULE_ENABLE) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                    }
                },
                showProgressDialog,
                null)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The add button is set up only when the XML version is not 2. It starts hidden and
        // becomes visible once checkEmptyList finds at least one device.
        if (GlobalInfo.sXML_Version != 2 && menu != null) {
            mMenuItemAddButton = menu.findItem(R.id.add_button)
            mMenuItemAddButton!!.setIcon(R.drawable.icon_add_group)
            mMenuItemAddButton!!.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.add_button -> {
                // A new rule is opened in the detail screen as a Rule built with mEmptyRule =
                // true.
                startNewActivity(false, RuleDetailActivity.newIntent(context, Rule(mEmptyRule = true)))

                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Shows a one-entry list dialog whose only item leads to the delete confirmation. The dialog
     * is kept in mDialogs along with the confirmation dialog.
     */
    private fun showDeleteDialog(rule: Rule) {
        val builder = AlertDialog.Builder(context)
        val items = arrayOf(UIHelper.getResString(R.string.v2_delete))
        builder.setItems(items, DialogInterface.OnClickListener {
            _, _ ->
            showDeleteRuleDialog(rule.mNo)
        })
        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    /**
     * ruleIndex is the rule's mNo. Only a positive button is set, so cancelling happens through
     * back or a tap outside, and the OK handler receives this fragment and the rule number.
     */
    private fun showDeleteRuleDialog(ruleIndex: String) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.v2_mg_confirm_delete)
        builder.setPositiveButton(R.string.v2_ok, RuleFragmentShowDeleteRuleDialogClosure(this, ruleIndex))
        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    companion object {
        fun newInstance(): RuleFragment {
            return RuleFragment()
        }
    }
}
