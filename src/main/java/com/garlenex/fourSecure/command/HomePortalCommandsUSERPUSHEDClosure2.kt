/*
 * Singleton function whose only result is the string "POST:user/pushed".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsUSERPUSHEDClosure2 : () -> String {
    override fun invoke() = "POST:user/pushed"
}
