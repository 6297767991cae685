/*
 * A singleton function that always returns the string "POST:register/user".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsREGISTERUSERPOSTClosure2 : () -> String {
    override fun invoke() = "POST:register/user"
}
