/*
 * A singleton function that always returns the string "GET:panel/device_status".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELDEVICESTATUSClosure2 : () -> String {
    override fun invoke() = "GET:panel/device_status"
}
