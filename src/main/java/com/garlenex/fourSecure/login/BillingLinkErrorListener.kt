/*
 * Error listener for the billing link request; it passes the fragment, progress flag and command
 * string through to the VolleyErrorListener base.
 */
package com.garlenex.fourSecure.login

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class BillingLinkErrorListener(private val outer: BillingDialogClickListener, private val showProgressDialog: Boolean, fragment: CommandFragment, superShowProgressDialog: Boolean, command: String) : VolleyErrorListener(fragment, superShowProgressDialog,command) {

    /**
     * The body is empty, so it adds no handling beyond the base class.
     */
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
}
