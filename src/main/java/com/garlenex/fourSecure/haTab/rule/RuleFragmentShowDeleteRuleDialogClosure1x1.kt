/*
 * Response handler that checks the server result and, when it is okay, asks RulesCenter for fresh
 * rule data through the fragment reached via outer.ruleFragment.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.RulesCenter

import org.json.JSONObject

internal class RuleFragmentShowDeleteRuleDialogClosure1x1(private val outer: RuleFragmentShowDeleteRuleDialogClosure, private val showProgressDialog: Boolean, commandFragment: CommandFragment, showProgressDialog2: Boolean): VolleyResponseListener(commandFragment, showProgressDialog2) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val responseOkay = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        // The refresh uses the fragment's rule listener, so success ends in checkEmptyList and a
        // redraw of the list.
        if (responseOkay) {
            if(outer.ruleFragment.mRulesCenterListener != null) {
                RulesCenter.instace.requestDataUpdate(null, outer.ruleFragment, outer.ruleFragment.mRulesCenterListener!!, true)
            }
        }
    }
}
