/*
 * A singleton function that always returns the string "POST:register/link_user".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsREGISTERLINKUSERPOSTClosure2 : () -> String {
    override fun invoke() = "POST:register/link_user"
}
