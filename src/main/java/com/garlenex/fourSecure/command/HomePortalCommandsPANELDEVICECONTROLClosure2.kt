/*
 * A singleton function that always returns the string "POST:panel/device_control".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELDEVICECONTROLClosure2 : () -> String {
    override fun invoke() = "POST:panel/device_control"
}
