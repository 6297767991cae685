/*
 * Handles a failed add-linked-user request. It reads the server's error response for the command,
 * reacts to two specific codes, then shows the server message. Code "011" tints the new-user
 * password field, and code "018" opens the captcha screen with the ADD_LINKED_USER entry for this
 * user ID.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.LoginCaptchaActivity

class LinkUserErrorListener(
    private val accountListFragment: AccountListFragment,
    private val command: String,
    private val userId: String,
    private val showProgressDialog: Boolean,
    commandFragment: CommandFragment,
    showError: Boolean,
    fallbackMessage: String
) : VolleyErrorListener(commandFragment, showError, fallbackMessage) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        // Without a parsed error response, nothing is tinted, opened or shown.
        val errorResponse = ErrorHandler.getErrorResponse(volleyError, command) ?: return

        when(errorResponse.code) {
            "011" -> {
                UIHelper.tintWidget(accountListFragment.mNewUserPasswordEditText, R.color.wrongPW)
            }
            "018" -> {
                accountListFragment.startNewActivity(false,
                    LoginCaptchaActivity.newIntent(accountListFragment.requireContext(),
                        LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_USER, userId))
            }
            else -> {}
        }

        // This runs for every code, including 011 and 018, so the server text is toasted alongside
        // those reactions. An empty message shows nothing.
        errorResponse.message.run {
            if (isNotEmpty()) {
                UIHelper.showToast(this)
            }
        }
    }
}
