/*
 * Returns "POST:user/info", which pairs with the GET form on the same path.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsUSERINFOPOSTClosure2 : () -> String {
    override fun invoke() = "POST:user/info"
}
