/*
 * A singleton function that always returns the string "POST:group/group_shutter".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGROUPGROUPSHUTTERPOSTClosure2 : () -> String {
    override fun invoke() = "POST:group/group_shutter"
}
