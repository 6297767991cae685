/*
 * Returns "GET:voucher/level", the same string the VOUCHERLEVELGET object returns.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsVOUCHERLEVELClosure2 : () -> String {
    override fun invoke() = "GET:voucher/level"
}
