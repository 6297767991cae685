/*
 * A singleton function that always returns the string "POST:ha/scene_apply".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsHASCENEAPPLYClosure2 : () -> String {
    override fun invoke() = "POST:ha/scene_apply"
}
