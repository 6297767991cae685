package com.garlenex.fourSecure.login

import android.content.DialogInterface

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands

import org.json.JSONObject

/**
 * Click handler that asks the server for a billing link, sending the username and password
 * currently typed on the login screen.
 */
internal class BillingDialogClickListener(val listener: LoginFragment.AUTH_LOGINErrorListener, private val referencedFragment: CommandFragment?) : DialogInterface.OnClickListener {

    /**
     * This method will be invoked when a button in the dialog is clicked.
     *
     * @param dialog The dialog that received the click.
     * @param which  The button that was clicked (e.g.
     * [DialogInterface.BUTTON1]) or the position
     * of the item clicked.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Requires referencedFragment to be a LoginFragment, because the credentials are read
        // straight from its edit fields.
        val loginFragment = referencedFragment as LoginFragment
        val params = JSONObject()
        params.put("account", loginFragment.mUsernameEditText.text.toString())
        params.put("password", loginFragment.mPasswordEditText.text.toString())
        listener.outerclass.sendRESTCommand(HomePortalCommands.POST_BILLING_URL, null, params, BillingLinkResponseListener(this, false, listener.outerclass, false), BillingLinkErrorListener(this, false, listener.outerclass, false, HomePortalCommands.REGISTER_CHECK_USER_ID), false, null)
    }
}
