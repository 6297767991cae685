/*
 * A singleton function that always returns the string "POST:register/link_panel".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsREGISTERLINKPANELPOSTClosure2 : () -> String {
    override fun invoke() = "POST:register/link_panel"
}
