/*
 * A singleton function that always returns the string "PUT:panel/device".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELDEVICEPUTClosure2 : () -> String {
    override fun invoke() = "PUT:panel/device"
}
