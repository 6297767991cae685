/*
 * Supplies the fixed "GET:user/language" string; it takes no arguments and holds no state.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsUSERLANGUAGEGETClosure2 : () -> String {
    override fun invoke() = "GET:user/language"
}
