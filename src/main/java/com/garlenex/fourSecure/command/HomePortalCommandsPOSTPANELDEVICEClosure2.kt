/*
 * A singleton function that always returns the string "POST:panel/device".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPOSTPANELDEVICEClosure2 : () -> String {
    override fun invoke() = "POST:panel/device"
}
