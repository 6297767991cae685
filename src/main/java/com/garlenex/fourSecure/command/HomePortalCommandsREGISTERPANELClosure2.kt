/*
 * A singleton function that always returns the string "POST:register/panel".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsREGISTERPANELClosure2 : () -> String {
    override fun invoke() = "POST:register/panel"
}
