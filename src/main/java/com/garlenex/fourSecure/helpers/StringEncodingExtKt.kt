/*
 * Converts a string to and from Base64 over its UTF-8 bytes with NO_WRAP, so the output has no
 * line breaks; on any exception it logs at debug level and returns null.
 */
@file:JvmName("StringEncodingExtKt")

package com.garlenex.fourSecure.helpers

import android.util.Log

/**
 * Example: "hi" is the bytes 0x68 0x69, which encode to "aGk=".
 */
fun String.base64Encoded(): String? {
    try {
        return android.util.Base64.encode(this.toByteArray(charset("UTF-8")), android.util.Base64.NO_WRAP).toString(charset("UTF-8"))
    } catch (e: Exception) {
        Log.d("String.base64Encoded", e.message)
    }
    return null
}

/**
 * Malformed Base64 makes decode throw, which the catch turns into null.
 */
fun String.base64Decoded(): String? {
    try {
        return android.util.Base64.decode(this.toByteArray(charset("UTF-8")), android.util.Base64.NO_WRAP).toString(charset("UTF-8"))
    } catch (e: Exception) {
        Log.d("String.base64Decoded", e.message)
    }
    return null
}
