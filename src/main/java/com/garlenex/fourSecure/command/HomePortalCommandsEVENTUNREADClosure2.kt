/*
 * A singleton function that always returns the string "GET:event/unread".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsEVENTUNREADClosure2 : () -> String {
    override fun invoke() = "GET:event/unread"
}
