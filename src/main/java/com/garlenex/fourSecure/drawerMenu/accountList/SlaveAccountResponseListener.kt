/*
 * Handles the reply to the add-slave-account request. The command result is checked and, only when
 * it reports success, the success dialog is shown; no dialog is closed here.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

class SlaveAccountResponseListener(
    private val accountListFragment: AccountListFragment,
    private val showProgressDialog: Boolean,
    commandFragment: CommandFragment,
    showError: Boolean
) : VolleyResponseListener(commandFragment, showError) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val isSuccess: Boolean = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        if (isSuccess) {
            accountListFragment.showSuccessfulDialog()
        }
    }
}
