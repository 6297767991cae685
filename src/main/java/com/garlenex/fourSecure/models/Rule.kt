/*
 * Serializable rule model holding the raw fields as received from the server, plus parsed
 * conditions and the trigger and condition strings used to rebuild the raw condition text.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.haTab.rule.ParsedRuleCondition

import java.io.Serializable

class Rule
(var mName: String = "", var mNo: String = "", var mEnable: Boolean = true,
 var mSceneType: String = "", var mActionRawString: String = "",
 var mConditionRawString: String = "", var mSceneOwnerNumber: String = "",
 var mEmptyRule: Boolean = false) : Serializable {

    var mParsedConditions: ArrayList<ParsedRuleCondition> = ArrayList()
    var mTriggerString: String = ""
    var mConditionString: String = ""

    // Joins the enable flag, trigger and condition with "&&": with mEnable true, trigger "a" and
    // condition "b" it gives "1&&a&&b", and an empty condition gives "1&&a".
    fun generateConditionRawString() : String {
        val enable = if (!mEnable) "0" else "1"

        if (mConditionString != "") {
            return enable + "&&" + mTriggerString + "&&" + mConditionString
        } else {
            return enable + "&&" + mTriggerString
        }
    }
}
