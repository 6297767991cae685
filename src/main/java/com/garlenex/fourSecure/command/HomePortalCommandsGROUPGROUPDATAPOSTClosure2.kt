/*
 * A singleton function that always returns the string "POST:group/group_data".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGROUPGROUPDATAPOSTClosure2 : () -> String {
    override fun invoke() = "POST:group/group_data"
}
