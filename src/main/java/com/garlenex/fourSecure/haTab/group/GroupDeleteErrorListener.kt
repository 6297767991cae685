/*
 * Error callback for the group-delete request sent from the delete dialog; its hook is empty, so
 * only the base VolleyErrorListener behaviour happens on failure.
 */
package com.garlenex.fourSecure.haTab.group

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class GroupDeleteErrorListener(private val outer: GroupListFragmentListAdapterShowDeleteGroupDialogClosure, private val showProgressDialog: Boolean, fragment: CommandFragment, withProgress: Boolean, command: String) : VolleyErrorListener(fragment, withProgress, command) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
