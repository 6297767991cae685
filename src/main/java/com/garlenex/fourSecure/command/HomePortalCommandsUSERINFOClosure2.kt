/*
 * Invoking this singleton yields "GET:user/info", with the verb and path split by a colon.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsUSERINFOClosure2 : () -> String {
    override fun invoke() = "GET:user/info"
}
