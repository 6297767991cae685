/*
 * A singleton function that always returns the string "GET:group/group_data".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGROUPGROUPDATAClosure2 : () -> String {
    override fun invoke() = "GET:group/group_data"
}
