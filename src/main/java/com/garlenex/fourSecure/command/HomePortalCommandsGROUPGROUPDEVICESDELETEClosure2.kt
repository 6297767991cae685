/*
 * A singleton function that always returns the string "DELETE:group/group_devices".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGROUPGROUPDEVICESDELETEClosure2 : () -> String {
    override fun invoke() = "DELETE:group/group_devices"
}
