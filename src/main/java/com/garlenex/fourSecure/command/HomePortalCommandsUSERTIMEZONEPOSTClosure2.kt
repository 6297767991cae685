/*
 * Yields "POST:user/timezone" on every invocation, with the verb before the colon.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsUSERTIMEZONEPOSTClosure2 : () -> String {
    override fun invoke() = "POST:user/timezone"
}
