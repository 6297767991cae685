/*
 * A singleton function that always returns the string "GET:register/check_user_id".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsREGISTERCHECKUSERIDClosure2 : () -> String {
    override fun invoke() = "GET:register/check_user_id"
}
