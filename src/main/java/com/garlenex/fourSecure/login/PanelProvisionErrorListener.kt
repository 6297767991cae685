/*
 * Error listener for the panel provision request. Its onErrorExecute is empty, so any handling of
 * a failed request comes from the VolleyErrorListener base, built with the superCommand value.
 */
package com.garlenex.fourSecure.login

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class PanelProvisionErrorListener(private val outer: LoginFragment, private val showProgressDialog: Boolean, private val command: String, fragment: CommandFragment, superShowProgressDialog: Boolean, superCommand: String) : VolleyErrorListener(fragment, superShowProgressDialog,superCommand) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

    }
}
