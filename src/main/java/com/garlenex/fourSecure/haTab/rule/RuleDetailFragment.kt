/*
 * Shows one automation rule read-only, or lets the user edit it and send it to the server. The
 * rule comes from the arguments bundle. parseRule splits its raw condition string into
 * mParsedConditions, and updateAllUI draws the trigger and up to five conditions from that list,
 * while actions live in an embedded ActionDisplayFragment. The trigger and each condition are
 * edited in separate activities, and their results come back through onActivityResult, which
 * rebuilds the raw string, parses it again and redraws. Saving goes through doPostRule, and a
 * successful rules update swaps in the stored copy and returns to view mode.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.scene.ActionDisplayFragment
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Rule
import com.garlenex.fourSecure.models.RulesCenter

import org.json.JSONException
import org.json.JSONObject

// Shows one rule (name, trigger, conditions, actions) and lets the user edit and save it.
// The rule's condition raw string is "enable&&trigger&&condition1&&condition2...";
// mRule.mParsedConditions[0] is the trigger, the others are the conditions.
class RuleDetailFragment : PollingCommandFragment() {

    lateinit var mRule: Rule
    /**
     * Edit mode enables taps on the trigger and conditions, long clicks, the add button and the
     * bottom buttons.
     */
    var mIsEditing = false

    /**
     * Equals the number of condition views below; the trigger is not counted.
     */
    private val NUM_MAX_CONDITIONS = 5

    private lateinit var mEditBlock: View
    private lateinit var mNoneditBlock: View
    private lateinit var mBottomButtonsBlock: View
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button
    private lateinit var mRuleNameEdittext: EditText
    private lateinit var mTitleTextview: TextView
    private lateinit var mTriggerBlock: View
    private lateinit var mTriggerTextview: TextView
    private lateinit var mAddConditionButton: ImageView
    /**
     * Condition views in display order; view i shows mParsedConditions[i + 1] because index 0 is
     * the trigger.
     */
    private val mConditionViews: ArrayList<View> = ArrayList()

    private lateinit var mActionDisplayFragment: ActionDisplayFragment

    private var mEditMenuItem: MenuItem? = null
    /**
     * Index into mParsedConditions of the condition being edited, 1 or higher; read back in
     * onActivityResult.
     */
    private var mCurrentEditingConditionIndex = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRule = arguments?.getSerializable("rule") as? Rule ?: mRule
        setHasOptionsMenu(true)

        // embed ActionDisplayFragment
        val existingActionFragment = childFragmentManager.findFragmentById(R.id.action_container) as? ActionDisplayFragment
        // After recreation the child fragment manager has already restored the action fragment in
        // its container, so reusing it avoids adding a second one.
        if (existingActionFragment != null) {
            mActionDisplayFragment = existingActionFragment
        } else {
            mActionDisplayFragment = ActionDisplayFragment.newInstance(true)
            childFragmentManager.beginTransaction().add(R.id.action_container, mActionDisplayFragment).commit()
        }

        val v = inflater.inflate(R.layout.fragment_rule_detail, container, false)
        mEditBlock = v.findViewById(R.id.edit_mode_block)
        mNoneditBlock = v.findViewById(R.id.nonedit_mode_block)
        mBottomButtonsBlock = v.findViewById(R.id.bottom_buttons)
        mSaveButton = v.findViewById(R.id.save_button)
        mCancelButton = v.findViewById(R.id.cancel_button)
        mRuleNameEdittext = v.findViewById(R.id.rule_name_editText)
        mTitleTextview = v.findViewById(R.id.name_text_view)
        mTriggerBlock = v.findViewById(R.id.trigger_block)
        mTriggerTextview = v.findViewById(R.id.trigger_text_view)
        mAddConditionButton = v.findViewById(R.id.add_condition_button)
        // Cleared first because the list field outlives the view and onCreateView can run again.
        mConditionViews.clear()
        mConditionViews.add(v.findViewById(R.id.condition_item_1))
        mConditionViews.add(v.findViewById(R.id.condition_item_2))
        mConditionViews.add(v.findViewById(R.id.condition_item_3))
        mConditionViews.add(v.findViewById(R.id.condition_item_4))
        mConditionViews.add(v.findViewById(R.id.condition_item_5))

        mRulesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessfulForControl() {
            }

            // An empty rule number never matches, so a rule without a number also closes the
            // screen. A match replaces mRule and is written back into the arguments, so a
            // recreated fragment shows the stored copy; the screen then leaves edit mode.
            override fun onDataUpdatedSuccessful() {
                // reload the saved rule; leave when it no longer exists
                val rule = RulesCenter.getInstace().rules.firstOrNull { mRule.mNo != "" && it.mNo == mRule.mNo }
                if (rule == null) {
                    finishCurrentActivity()
                } else {
                    mRule = rule
                    arguments?.putSerializable("rule", mRule)
                    parseRule(mRule)
                    showViewModeUI()
                }
            }

            override fun onDataUpdatedFailed() {
            }
        }

        // Taps do nothing outside edit mode. When no trigger has been parsed yet, an empty
        // condition is passed.
        mTriggerBlock.setOnClickListener {
            if (mIsEditing) {
                val trigger = if (mRule.mParsedConditions.size > 0) mRule.mParsedConditions[0] else ParsedRuleCondition(mEmptyRuleCondition = true)
                startActivityForResult(EditTriggerActivity.newIntent(context!!, trigger), EDIT_TRIGGER_ACTIVITY_REQUEST)
            }
        }

        mConditionViews.forEach { conditionView ->
            conditionView.setOnLongClickListener(RuleDetailFragmentOnCreateViewInlinedForEachLambda2(this, mConditionViews))
            // The third view (index 2) maps to mParsedConditions[3]; a view whose condition does
            // not exist is ignored.
            conditionView.setOnClickListener {
                val index = mConditionViews.indexOf(it) + 1
                if (mIsEditing && mRule.mParsedConditions.size > index) {
                    mCurrentEditingConditionIndex = index
                    startActivityForResult(EditConditionActivity.newIntent(context!!, mRule.mParsedConditions[index]), EDIT_CONDITION_ACTIVITY_REQUEST)
                }
            }
        }

        mAddConditionButton.setOnClickListener {
            // size - 1 counts the conditions after the trigger. A trigger with five conditions
            // gives 6 - 1 = 5, which is not below the limit, so the toast shows.
            if (mRule.mParsedConditions.size - 1 < NUM_MAX_CONDITIONS) {
                startActivityForResult(EditConditionActivity.newIntent(context!!, ParsedRuleCondition(mEmptyRuleCondition = true)), ADD_CONDITION_ACTIVITY_REQUEST)
            } else {
                UIHelper.showToast(getString(R.string.v2_mg_max_limit_reached))
            }
        }

        mSaveButton.setOnClickListener {
            // Checks in order: first a blank name (after trimming) or a missing trigger, then no
            // actions. Only when both pass is the keyboard hidden and the rule posted.
            if (mRuleNameEdittext.text.toString().trim() == "" || mRule.mTriggerString == "") {
                UIHelper.showToast(getString(R.string.v2_mg_required_cannot_be_blank))
            } else if (mActionDisplayFragment.mActionString == "") {
                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_at_least_one_action_required))
            } else {
                UIHelper.hideSoftKeyboard(requireActivity())
                doPostRule()
            }
        }

        mCancelButton.setOnClickListener(RuleDetailFragmentOnCreateViewClosure5(this))

        parseRule(mRule)

        // An empty name marks a new rule, which opens straight in edit mode.
        if (mRule.mName == "") { // New Rule
            showEditModeUI()
        } else {
            showViewModeUI()
        }

        return v
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // The edit button is offered only for named rules and when sXML_Version is not 2, and it
        // is hidden while editing.
        if (GlobalInfo.sXML_Version != 2 && mRule.mName != "") {
            inflater?.inflate(R.menu.menu_edit_button, menu)
            mEditMenuItem = menu?.findItem(R.id.edit_button)
            mEditMenuItem?.isVisible = !mIsEditing
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.edit_button -> {
                showEditModeUI()
                // Stays hidden until showViewModeUI makes it visible again.
                item.isVisible = false
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three request codes return their text under the same extra; cancelled results, or
        // results without that extra, leave the rule as it is.
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra(EDIT_CONDITION_RESULT_EXTRA)) {
            return
        }
        val result = data.getStringExtra(EDIT_CONDITION_RESULT_EXTRA) ?: return

        when (requestCode) {
            EDIT_TRIGGER_ACTIVITY_REQUEST -> {
                mRule.mTriggerString = result
            }
            ADD_CONDITION_ACTIVITY_REQUEST -> {
                // Appends with "&&": an empty string plus A gives "A", and adding B then gives
                // "A&&B".
                mRule.mConditionString = if (mRule.mConditionString == "") result else mRule.mConditionString + "&&" + result
            }
            EDIT_CONDITION_ACTIVITY_REQUEST -> {
                if (mRule.mParsedConditions.size > mCurrentEditingConditionIndex) {
                    // Replaces the raw text of the edited condition, then rebuilds the condition
                    // string from every parsed entry except the trigger.
                    mRule.mParsedConditions[mCurrentEditingConditionIndex].mRawString = result
                }
                mRule.mConditionString = mRule.mParsedConditions.drop(1).joinToString("&&") { it.mRawString }
            }
            else -> return
        }
        // The raw string is regenerated first so that parseRule re-derives the trigger, the
        // conditions and the parsed list from it; only then is the screen redrawn.
        mRule.mConditionRawString = mRule.generateConditionRawString()
        parseRule(mRule)
        updateAllUI()
    }

    // Splits mConditionRawString into the trigger and the conditions.
    fun parseRule(rule: Rule) {
        // Starts from an empty list so repeated calls don't pile up entries.
        rule.mParsedConditions.clear()

        var remains = rule.mConditionRawString
        // Drops a leading enable flag, which is three characters: "1&&" or "0&&".
        if (remains.startsWith("0&&") || remains.startsWith("1&&")) {
            remains = remains.substring(3)
        }

        // Each pass takes one condition off the front and continues with what the parser reports
        // as left over.
        while (remains != "") {
            val condition = RuleConditionParser.decodeRuleCondition(remains)
            // Stops at the first piece the parser can't read or that consumes nothing, which also
            // keeps the loop from repeating forever. Pieces after that point are left out of
            // mParsedConditions and of the strings rebuilt below.
            if (condition.mIsUnknownCondition || condition.mRawStringRemains == remains) {
                LogUtils.e("climax.4secure", "[RuleDetailFragment][parseRule] cannot parse $remains")
                break
            }
            rule.mParsedConditions.add(condition)
            remains = condition.mRawStringRemains
        }

        // Both strings are rebuilt from the parsed list, so they hold only what parsed.
        rule.mTriggerString = if (rule.mParsedConditions.size > 0) rule.mParsedConditions[0].mRawString else ""
        rule.mConditionString = rule.mParsedConditions.drop(1).joinToString("&&") { it.mRawString }
    }

    fun updateAllUI() {
        // Can be reached from asynchronous callbacks; skipped when the fragment is not attached.
        if (!isAdded) {
            return
        }

        mTitleTextview.text = mRule.mName

        mTriggerTextview.text = if (mRule.mParsedConditions.size > 0) describeCondition(mRule.mParsedConditions[0], true) else ""

        // With a trigger and two conditions (size 3), views 0 and 1 show and views 2 to 4 are
        // hidden.
        for (i in 0 until NUM_MAX_CONDITIONS) {
            val conditionView = mConditionViews[i]
            if (mRule.mParsedConditions.size > i + 1) {
                conditionView.visibility = View.VISIBLE
                conditionView.findViewById<TextView>(R.id.condition_text_view).text = describeCondition(mRule.mParsedConditions[i + 1], false)
            } else {
                conditionView.visibility = View.GONE
            }
            conditionView.isLongClickable = mIsEditing
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout. The button shows only
        // while editing and while below the limit.
        mAddConditionButton.visibility = if (mIsEditing && mRule.mParsedConditions.size - 1 < NUM_MAX_CONDITIONS) View.VISIBLE else View.INVISIBLE
        // the add button's word shows with it
        (mAddConditionButton.parent as View).findViewById<View>(R.id.add_condition_text).visibility = mAddConditionButton.visibility

        // Actions are redrawn from the rule only outside edit mode, so unsaved action edits are
        // not overwritten.
        if (!mIsEditing) {
            mActionDisplayFragment.updateActionViews(mRule.mActionRawString)
        }
    }

    /**
     * Fills the name field from the rule each time edit mode is entered.
     */
    private fun showEditModeUI() {
        mIsEditing = true
        mEditBlock.visibility = View.VISIBLE
        mNoneditBlock.visibility = View.GONE
        mBottomButtonsBlock.visibility = View.VISIBLE
        mRuleNameEdittext.setText(mRule.mName)
        mActionDisplayFragment.setEditalbe(true)
        updateAllUI()
    }

    internal fun showViewModeUI() {
        mIsEditing = false
        mEditBlock.visibility = View.GONE
        mNoneditBlock.visibility = View.VISIBLE
        mBottomButtonsBlock.visibility = View.GONE
        mActionDisplayFragment.setEditalbe(false)
        mEditMenuItem?.isVisible = true
        updateAllUI()

        // Hides the keyboard that may be open from the name field; skipped when the view is gone.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (view != null) {
            imm?.hideSoftInputFromWindow(view!!.windowToken, 0)
        }
    }

    private fun describeCondition(condition: ParsedRuleCondition, isTrigger: Boolean): String {
        // MODE_CHANGE reads as a trigger label or a condition label depending on the caller. Any
        // unlisted type falls back to a schedule trigger or a time period condition.
        val label = when (condition.type) {
            RuleConditionParser.MODE_CHANGE -> if (isTrigger) Triggers.MODE_CHANGE else Conditions.MODE
            RuleConditionParser.MODE_CHANGE_EXIT -> Triggers.MODE_CHANGE_EXIT
            RuleConditionParser.MODE_START_ENTRY -> Triggers.MODE_CHANGE_ENTRY
            RuleConditionParser.DC_OPEN -> Triggers.DC_OPEN
            RuleConditionParser.DC_CLOSE -> Triggers.DC_CLOSE
            RuleConditionParser.DC_OPEN_FOR_AWHILE -> Triggers.DC_OPEN_For_Awhile
            RuleConditionParser.DC_CLOSE_FOR_AWHILE -> Triggers.DC_CLOSE_For_Awhile
            RuleConditionParser.MOTION_DETECTED -> Triggers.MOTION
            RuleConditionParser.MOTION_RESTORED -> Triggers.NO_MOTION
            RuleConditionParser.SCENE_PRESSED -> Triggers.SCENE_BUTTON
            RuleConditionParser.TRIGGER_ALARM -> Triggers.TRIGGER_ALARM
            RuleConditionParser.TEMPERATURE_ABOVE -> Triggers.TEMP_ABOVE
            RuleConditionParser.TEMPERATURE_BELOW -> Triggers.TEMP_BELOW
            RuleConditionParser.HUMIDITY_ABOVE -> Triggers.HUMIDITY_ABOVE
            RuleConditionParser.HUMIDITY_BELOW -> Triggers.HUMIDITY_BELOW
            RuleConditionParser.POWER_CONSUMPTION_ABOVE -> Triggers.POWER_CONSUMPTION
            RuleConditionParser.AIR_QUALITY_INDEX, RuleConditionParser.AIR_QUALITY_INDEX_FAIR -> Triggers.AIR_QUALITY_INDEX
            RuleConditionParser.AIR_QUALITY_CO2, RuleConditionParser.AIR_QUALITY_CO2_FAIR -> Triggers.AIR_QUALITY_CO2
            RuleConditionParser.LUX_ABOVE -> Triggers.LUX_ABOVE
            RuleConditionParser.LUX_BELOW -> Triggers.LUX_BELOW
            RuleConditionParser.TEMPERATURE_RANGE -> Conditions.TEMPERATURE_RANGE
            RuleConditionParser.LUX_RANGE -> Conditions.LUX_LEVEL_RANGE
            else -> if (isTrigger) Triggers.SCHEDULE else Conditions.TIME_PERIOD
        }
        // The device's name goes on a second line only when both area and zone are set and
        // DevicesCenter knows the device.
        if (condition.mArea != "" && condition.mZone != "") {
            val device = DevicesCenter.getInstace().getDeviceByAreaZone(condition.mArea, condition.mZone)
            if (device != null) {
                return label + "\n" + UIHelper.getDeviceNameOrZone(device)
            }
        }
        return label
    }

    /**
     * Returns the lowest positive number not in use, compared as strings: with "1", "2" and "4"
     * taken it returns "3".
     */
    private fun findAvailableRuleNo(): String {
        val usedNos = RulesCenter.getInstace().rules.map { it.mNo }
        var no = 1
        while (usedNos.contains(no.toString())) {
            no++
        }
        return no.toString()
    }

    private fun doPostRule() {
        // The command is chosen before a number is assigned, because afterwards mNo is no longer
        // empty and would select PUT.
        val command = if (mRule.mNo == "") HomePortalCommands.HA_RULE_POST else HomePortalCommands.HA_RULE_PUT
        if (mRule.mNo == "") {
            mRule.mNo = findAvailableRuleNo()
        }
        // Name, actions and the raw condition string are copied into the rule just before sending,
        // so the request carries what the screen shows.
        mRule.mName = mRuleNameEdittext.text.toString()
        mRule.mActionRawString = mActionDisplayFragment.mActionString
        mRule.mConditionRawString = mRule.generateConditionRawString()

        val params = JSONObject()
        try {
            params.put("no", mRule.mNo)
            params.put("name", mRule.mName)
            params.put("cond", mRule.mConditionRawString)
            params.put("action", mRule.mActionRawString)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        val showProgressDialog = true
        command.let {
            sendRESTCommand(it, GlobalInfo.sToken, params,
                    RuleDetailFragmentDoPostRuleInlinedLetLambda1(showProgressDialog, this, showProgressDialog, this, mRule.mNo, it),
                    RuleDetailFragmentDoPostRuleInlinedLetLambda2(showProgressDialog, this, showProgressDialog, it, this, mRule.mNo, it),
                    showProgressDialog,
                    null)
        }
    }

    companion object {
        /**
         * Shared key for the text returned by the trigger and condition editors.
         */
        val EDIT_CONDITION_RESULT_EXTRA = "editConditionResultExtra"

        /**
         * Request codes tell onActivityResult which editor returned.
         */
        private const val EDIT_TRIGGER_ACTIVITY_REQUEST = 700
        private const val ADD_CONDITION_ACTIVITY_REQUEST = 800
        private const val EDIT_CONDITION_ACTIVITY_REQUEST = 900

        /**
         * The bundle copy is what onCreateView reads back after the fragment is recreated.
         */
        fun newInstance(rule: Rule): RuleDetailFragment {
            val fragment = RuleDetailFragment()
            fragment.mRule = rule
            fragment.arguments = Bundle().apply { putSerializable("rule", rule) }
            return fragment
        }
    }
}
