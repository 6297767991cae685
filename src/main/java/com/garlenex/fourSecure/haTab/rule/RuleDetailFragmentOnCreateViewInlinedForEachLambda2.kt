/*
 * Long-pressing a condition view asks whether to delete it. On yes, and only while mIsEditing, the
 * matching entry is removed from mParsedConditions, mConditionString and mConditionRawString are
 * rebuilt, the rule is reparsed and the UI is redrawn. The long press is always consumed.
 */
package com.garlenex.fourSecure.haTab.rule

import android.support.v7.app.AlertDialog
import android.view.View
import com.garlenex.fourSecure.R

internal class RuleDetailFragmentOnCreateViewInlinedForEachLambda2(private val ruleDetailFragment: RuleDetailFragment,
                                 private val conditionViews: ArrayList<View>) : View.OnLongClickListener {
    public override fun onLongClick(view: View): Boolean {
        val alertDialog = AlertDialog.Builder(ruleDetailFragment.context)
        alertDialog.setMessage(R.string.v2_mg_confirm_delete)
        alertDialog.setPositiveButton(R.string.v2_yes) { _, _ ->
            var index = conditionViews.indexOf(view) + 1
            // Check whether out of boundary when deleting condition in array
            if (ruleDetailFragment.mIsEditing && ruleDetailFragment.mRule.mParsedConditions.size > index) {
                val conditionSplitter = "&&"
                // Parsed entries sit one position ahead of conditionViews, hence the +1: the view
                // at position 1 removes mParsedConditions[2]. The size check above keeps removeAt
                // in range.
                ruleDetailFragment.mRule.mParsedConditions.removeAt(index)
                ruleDetailFragment.mRule.mConditionString = ""
                // The rebuild skips entry 0 and joins the rest with "&&", with no trailing
                // splitter. For example, remaining entries [c0, c1, c2] give c1's mRawString +
                // "&&" + c2's mRawString.
                for (condition in ruleDetailFragment.mRule.mParsedConditions
                        .withIndex()) {
                    index = condition.index
                    val parsedRuleCondition = condition.value
                    if (index == 0) {  // Skip first
                    } else if (index == ruleDetailFragment.mRule.mParsedConditions.size - 1) {  // Add last no splitter
                        ruleDetailFragment.mRule.mConditionString += parsedRuleCondition.mRawString
                    } else {  // Add normal and splitter
                        ruleDetailFragment.mRule.mConditionString += parsedRuleCondition.mRawString + conditionSplitter
                    }
                }
                ruleDetailFragment.mRule.mConditionRawString =
                    ruleDetailFragment.mRule.generateConditionRawString()
                // Reparsing and redrawing come after both strings are rebuilt, so they work on the
                // edited rule.
                ruleDetailFragment.parseRule(ruleDetailFragment.mRule)
                ruleDetailFragment.updateAllUI()
            }
        }
        val dialog = alertDialog.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        ruleDetailFragment.mDialogs.add(dialog)
        dialog.show()
        return true
    }

}
