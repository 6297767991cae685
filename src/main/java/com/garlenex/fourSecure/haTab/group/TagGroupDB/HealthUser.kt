/*
 * Holds one row of the health users table; the three-argument constructor stores user_id as "0".
 */
package com.garlenex.fourSecure.haTab.group.TagGroupDB

data class HealthUser(
    var panelMac: String,
    var area: String,
    var zone: String,
    var user_id: String,
) {
    constructor(panelMac: String, area: String, zone: String) : this(panelMac, area, zone, "0")
}
