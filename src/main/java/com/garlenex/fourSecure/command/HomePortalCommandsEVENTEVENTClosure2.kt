/*
 * A singleton function that always returns the bare path "event/event", with no method prefix.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsEVENTEVENTClosure2 : () -> String {
    override fun invoke() = "event/event"
}
