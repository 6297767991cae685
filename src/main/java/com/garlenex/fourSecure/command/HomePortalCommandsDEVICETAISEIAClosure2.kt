/*
 * A singleton function that always returns the string "POST:device/taiseia".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsDEVICETAISEIAClosure2 : () -> String {
    override fun invoke() = "POST:device/taiseia"
}
