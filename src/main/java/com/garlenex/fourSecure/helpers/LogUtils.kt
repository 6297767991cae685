package com.garlenex.fourSecure.helpers

import android.util.Log

/**
 * thin wrapper over android.util.Log
 * a null message is logged as "null" (Log itself rejects null messages)
 */
object LogUtils {

    fun d(tag: String, msg: String?) {
        Log.d(tag, msg ?: "null")
    }

    fun i(tag: String, msg: String?) {
        Log.i(tag, msg ?: "null")
    }

    fun e(tag: String, msg: String?) {
        Log.e(tag, msg ?: "null")
    }

    fun w(tag: String, msg: String?) {
        Log.w(tag, msg ?: "null")
    }

    fun v(tag: String, msg: String?) {
        Log.v(tag, msg ?: "null")
    }
}
