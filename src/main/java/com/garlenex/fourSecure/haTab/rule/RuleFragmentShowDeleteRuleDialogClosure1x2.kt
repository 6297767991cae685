/*
 * Error handler with an empty onErrorExecute, so a failed request gets only what
 * VolleyErrorListener itself does with the fragment, progress flag and command it is given.
 */
package com.garlenex.fourSecure.haTab.rule

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class RuleFragmentShowDeleteRuleDialogClosure1x2(private val outer: RuleFragmentShowDeleteRuleDialogClosure, private val showProgressDialog: Boolean, commandFragment: CommandFragment, showProgressDialog2: Boolean, command: String): VolleyErrorListener(commandFragment, showProgressDialog2, command) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

    }
}
