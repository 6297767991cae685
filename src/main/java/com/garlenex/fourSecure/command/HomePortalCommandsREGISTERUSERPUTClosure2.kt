/*
 * A singleton function that always returns the string "PUT:register/user".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsREGISTERUSERPUTClosure2 : () -> String {
    override fun invoke() = "PUT:register/user"
}
