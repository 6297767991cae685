/*
 * Parameterless function object returning "POST:register/scaip", with the verb before the colon.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsSCAIPREGISTERClosure2 : () -> String {
    override fun invoke() = "POST:register/scaip"
}
