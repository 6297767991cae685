/*
 * Error listener for the panel account list request whose own hook has an empty body, so any error
 * handling comes only from VolleyErrorListener.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

class PanelAccountErrorListener(
    private val accountListFragment: AccountListFragment,
    private val showProgressDialog: Boolean,
    private val command: String,
    commandFragment: CommandFragment,
    showError: Boolean,
    fallbackMessage: String
) : VolleyErrorListener(commandFragment, showError, fallbackMessage) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
