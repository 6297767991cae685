/*
 * A singleton function that always returns the string "POST:group/group_dimmer".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGROUPGROUPDIMMERPOSTClosure2 : () -> String {
    override fun invoke() = "POST:group/group_dimmer"
}
