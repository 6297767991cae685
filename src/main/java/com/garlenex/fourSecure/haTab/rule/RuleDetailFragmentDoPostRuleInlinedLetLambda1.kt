/*
 * Handles a Volley response for RuleDetailFragment: checkCommandResponseAndShowServerErrorToast
 * decides whether the command succeeded, and only on success is RulesCenter asked to reload all
 * data through the fragment's mRulesCenterListener.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.RulesCenter
import org.json.JSONObject

class RuleDetailFragmentDoPostRuleInlinedLetLambda1(private val showProgressDialog: Boolean,
                                 commandFragment: CommandFragment,
                                 isAlive: Boolean,
                                 private val ruleDetailFragment: RuleDetailFragment,
                                 private val ruleNo: String,
                                 private val command: String) : VolleyResponseListener(commandFragment, isAlive) {

    public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        // A successful response with a null mRulesCenterListener triggers no reload, since there
        // is no listener to pass to requestDataUpdate.
        if (result && ruleDetailFragment.mRulesCenterListener != null) {
            // Just refresh all data to fetch latest rule
            RulesCenter.getInstace().requestDataUpdate(null, ruleDetailFragment, ruleDetailFragment.mRulesCenterListener!!, true)
        }

    }

}
