/*
 * Returns "POST:voucher/code"; its path differs from the GET objects' voucher/level path.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsVOUCHERLEVELPOSTClosure2 : () -> String {
    override fun invoke() = "POST:voucher/code"
}
