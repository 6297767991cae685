/*
 * Holds one named part of byte content with an optional MIME type, which can be built empty, from
 * a name and data, or from all three.
 */
package com.garlenex.fourSecure.command

class DataPart {
    var fileName: String? = null
    var content: ByteArray? = null
    var type: String? = null

    constructor() {
        // Default.
    }

    constructor(
            name: String, data: ByteArray) {
        fileName = name
        content = data
    }

    constructor(
            name: String,
            data: ByteArray,
            mimeType: String) {
        fileName = name
        content = data
        type = mimeType
    }
}
