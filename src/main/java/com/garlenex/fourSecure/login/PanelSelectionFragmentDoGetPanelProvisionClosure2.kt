/*
 * Error listener paired with the panel-provision request. Its onErrorExecute override runs no code
 * of its own, so this class neither launches MainActivity nor changes GlobalInfo when the request
 * fails.
 */
package com.garlenex.fourSecure.login

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class PanelSelectionFragmentDoGetPanelProvisionClosure2(private val owner: PanelSelectionFragment,
                                           private val showProgressDialog: Boolean,
                                           private val command: String,
                                           fragment: CommandFragment, alertUserWhenCommandFailed: Boolean,
                                           superCommand: String) : VolleyErrorListener(fragment, alertUserWhenCommandFailed, superCommand) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
