/*
 * A singleton function that always returns the string "POST:device/upic5_control".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsDEVICEUPIC5CONTROLClosure2 : () -> String {
    override fun invoke() = "POST:device/upic5_control"
}
