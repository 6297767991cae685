/*
 * A singleton function that always returns the string "DELETE:group/group_data".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGROUPGROUPDATADELETEClosure2 : () -> String {
    override fun invoke() = "DELETE:group/group_data"
}
