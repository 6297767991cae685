/*
 * A singleton function that always returns the string "GET:panel/learning".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGETPANELLEARNINGClosure2 : () -> String {
    override fun invoke() = "GET:panel/learning"
}
