/*
 * A singleton function that always returns the string "GET:device/upic5_item".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsDEVICEUPIC5ITEMClosure2 : () -> String {
    override fun invoke() = "GET:device/upic5_item"
}
