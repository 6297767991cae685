/*
 * Holds one mutable record of two MAC strings, user and device ids, a name and lowB.
 */
package com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB

/**
 * Equality and hashCode use all six fields, so changing any field changes its hash.
 */
data class BRPDBindData(var panelMac: String,
                        var user_id: String,
                        var mac: String,
                        var name: String,
                        var device_id: String,
                        var lowB: Int
)
