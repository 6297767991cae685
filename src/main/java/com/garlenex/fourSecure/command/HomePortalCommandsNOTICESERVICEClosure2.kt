/*
 * A singleton function that always returns the bare path "notice/service", with no method prefix.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsNOTICESERVICEClosure2 : () -> String {
    override fun invoke() = "notice/service"
}
