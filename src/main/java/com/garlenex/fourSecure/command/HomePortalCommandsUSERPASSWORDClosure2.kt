/*
 * Always returns "POST:user/password"; the object holds no fields, so every call matches.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsUSERPASSWORDClosure2 : () -> String {
    override fun invoke() = "POST:user/password"
}
