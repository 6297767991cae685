/*
 * A singleton function that always returns the string "PUT:group/group_data".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGROUPGROUPDATAPUTClosure2 : () -> String {
    override fun invoke() = "PUT:group/group_data"
}
