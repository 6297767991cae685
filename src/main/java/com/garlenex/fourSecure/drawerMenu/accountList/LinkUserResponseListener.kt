/*
 * Handles the reply to the link-user request. It checks the command result and, on success, closes
 * the dialog and shows the success dialog.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.support.v7.app.AlertDialog
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

class LinkUserResponseListener(
    private val accountListFragment: AccountListFragment,
    private val dialog: AlertDialog,
    private val showProgressDialog: Boolean,
    commandFragment: CommandFragment,
    showError: Boolean
) : VolleyResponseListener(commandFragment, showError) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val isSuccess: Boolean = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        // On a failed result the dialog stays open, so the user can retry from it.
        if (isSuccess) {
            dialog.dismiss()
            accountListFragment.showSuccessfulDialog()
        }
    }
}
