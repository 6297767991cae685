/*
 * A singleton function that always returns the string "POST:billing/url".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPOSTBILLINGURLClosure2 : () -> String {
    override fun invoke() = "POST:billing/url"
}
