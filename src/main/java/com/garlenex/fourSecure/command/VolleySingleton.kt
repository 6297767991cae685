/*
 * Keeps one process-wide VolleyClient so callers share a single request queue. The synchronized
 * getInstance builds it on first use, and later context arguments are ignored.
 */
package com.garlenex.fourSecure.command

import android.content.Context

/**
 * A singleton class to provide the single request queue instance
 */
class VolleySingleton private constructor(context:Context) : VolleyClient(context) {

    companion object {
        private var mInstance:VolleySingleton? = null

        @Synchronized
        fun getInstance(context:Context):VolleySingleton {
            if( mInstance == null ) {
                mInstance = VolleySingleton(context)
            }
            return mInstance as VolleySingleton
        }
    }
}
