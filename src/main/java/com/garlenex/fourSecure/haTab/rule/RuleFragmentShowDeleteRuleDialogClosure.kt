/*
 * Handles a click in the delete-rule dialog by sending a rule-delete REST command through the
 * owning fragment. The rule index goes into a JSON payload. Two nested callback objects are passed
 * as the command's handlers.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.DialogInterface

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper

import org.json.JSONException
import org.json.JSONObject

internal class RuleFragmentShowDeleteRuleDialogClosure(internal val ruleFragment: RuleFragment, private val ruleIndex: String) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val dataObject = JSONObject()
        try {
            // The rule index is sent as a string under "no". If put fails, the error is only
            // logged and the command is still sent.
            dataObject.put("no", ruleIndex)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        ruleFragment.sendRESTCommand(HomePortalCommands.HA_RULE_DELETE, GlobalInfo.sToken, dataObject, RuleFragmentShowDeleteRuleDialogClosure1x1(this, true, ruleFragment, true), RuleFragmentShowDeleteRuleDialogClosure1x2(this, true, ruleFragment, true, HomePortalCommands.HA_RULE_DELETE), true, null)

    }
}
