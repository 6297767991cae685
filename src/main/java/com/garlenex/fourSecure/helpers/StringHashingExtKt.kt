@file:JvmName("StringHashingExtKt")

package com.garlenex.fourSecure.helpers

import java.security.MessageDigest

/**
 * @return lower-case hex MD5 of the UTF-8 bytes, or null if MD5 is not available
 */
fun String.md5Hashed(): String? {
    try {
        val digest = MessageDigest.getInstance("MD5").digest(this.toByteArray(charset("UTF-8")))
        val sb = StringBuilder()
        for (b in digest) {
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    } catch (e: Exception) {
        LogUtils.d("String.md5Hashed", e.message)
    }
    return null
}
