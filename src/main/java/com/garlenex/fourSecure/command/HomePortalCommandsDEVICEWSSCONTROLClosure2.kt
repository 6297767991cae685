/*
 * A singleton function that always returns the string "POST:device/wss_control".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsDEVICEWSSCONTROLClosure2 : () -> String {
    override fun invoke() = "POST:device/wss_control"
}
