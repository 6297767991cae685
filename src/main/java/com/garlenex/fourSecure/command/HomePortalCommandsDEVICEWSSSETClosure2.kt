/*
 * A singleton function that always returns the string "POST:device/wss_set".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsDEVICEWSSSETClosure2 : () -> String {
    override fun invoke() = "POST:device/wss_set"
}
