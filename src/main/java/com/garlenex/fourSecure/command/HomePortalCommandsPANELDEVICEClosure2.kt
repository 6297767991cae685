/*
 * A singleton function that always returns the bare path "panel/device", with no method prefix.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELDEVICEClosure2 : () -> String {
    override fun invoke() = "panel/device"
}
