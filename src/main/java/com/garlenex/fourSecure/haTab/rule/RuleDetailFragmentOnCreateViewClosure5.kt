/*
 * Shows a confirm-cancel dialog when the view is clicked. On yes, a rule with an empty mName
 * closes the current activity, and otherwise data is reloaded through RulesCenter.
 */
package com.garlenex.fourSecure.haTab.rule

import android.support.v7.app.AlertDialog
import android.view.View
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.RulesCenter

internal class RuleDetailFragmentOnCreateViewClosure5(private val ruleDetailFragment: RuleDetailFragment) : View.OnClickListener {

    public override fun onClick(view: View) {
        val alertDialog = AlertDialog.Builder(ruleDetailFragment.context)
        alertDialog.setTitle("")
        alertDialog.setMessage(R.string.v2_mg_confirm_cancel)
        alertDialog.setPositiveButton(R.string.v2_yes) { _, _ ->
            if (ruleDetailFragment.mRule.mName == "") { // New Rule
                ruleDetailFragment.finishCurrentActivity()
            } else { // Edit Rule
                // With a null mRulesCenterListener, confirming on an existing rule does nothing.
                if (ruleDetailFragment.mRulesCenterListener != null) { // Refresh data
                    RulesCenter.getInstace().requestDataUpdate(null, ruleDetailFragment, ruleDetailFragment.mRulesCenterListener!!, true)
                }
            }
        }
        val dialog = alertDialog.create()
        // The dialog is recorded in the fragment's mDialogs before it is shown.
        ruleDetailFragment.mDialogs.add(dialog)
        dialog.show()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }

}
