/*
 * Supplies "GET:voucher/level", matching the VOUCHERLEVEL object's result character for character.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsVOUCHERLEVELGETClosure2 : () -> String {
    override fun invoke() = "GET:voucher/level"
}
