/*
 * A singleton function that always returns the string "POST:panel/learning".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPOSTPANELLEARNINGClosure2 : () -> String {
    override fun invoke() = "POST:panel/learning"
}
