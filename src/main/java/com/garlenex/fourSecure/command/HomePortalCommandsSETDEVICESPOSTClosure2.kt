/*
 * Supplies "POST:panel/device_set", formatted as verb, colon, then relative path.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsSETDEVICESPOSTClosure2 : () -> String {
    override fun invoke() = "POST:panel/device_set"
}
