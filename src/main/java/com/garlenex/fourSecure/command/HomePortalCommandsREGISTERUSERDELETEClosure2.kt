/*
 * A singleton function that always returns the string "DELETE:register/user".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsREGISTERUSERDELETEClosure2 : () -> String {
    override fun invoke() = "DELETE:register/user"
}
