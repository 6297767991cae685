package com.garlenex.fourSecure.wifiSetup

import java.io.Serializable

/**
 * The Wi-Fi settings put into the provisioning QR code.
 */
data class QRCodeGenerateData(val ssid: String, val auth: String, val password: String, val hidden: String, val mac: String) : Serializable
