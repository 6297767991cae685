/*
 * A singleton function that always returns the string "POST:group/group_hue".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGROUPGROUPHUEPOSTClosure2 : () -> String {
    override fun invoke() = "POST:group/group_hue"
}
