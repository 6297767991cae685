/*
 * Error listener for the group rename request. onErrorExecute is empty, so this class adds no
 * handling of its own when the request fails. Whatever VolleyErrorListener does with the command
 * and progress flag still applies.
 */
package com.garlenex.fourSecure.haTab.group

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class GroupListFragmentShowRenameGroupNameDialogClosure1x7(
    private val clickListener: GroupListFragmentShowRenameGroupNameDialogClosure,
    private val showProgressDialog: Boolean,
    referedFragment: CommandFragment,
    showCommandExecuteProgressDialog: Boolean,
    command: String
) : VolleyErrorListener(referedFragment, showCommandExecuteProgressDialog, command) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
