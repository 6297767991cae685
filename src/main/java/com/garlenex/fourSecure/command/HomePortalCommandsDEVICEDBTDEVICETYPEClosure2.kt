/*
 * A singleton function that always returns the string "GET:device/dbt_devicetype".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsDEVICEDBTDEVICETYPEClosure2 : () -> String {
    override fun invoke() = "GET:device/dbt_devicetype"
}
