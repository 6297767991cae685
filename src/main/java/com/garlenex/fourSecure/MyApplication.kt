/*
 * At startup, outside LeakCanary's analyzer process, the app installs leak watching, publishes
 * itself as a singleton, then encrypts in place any plain-text string preferences whose keys match
 * the secure key list. Each encrypted entry gets a boolean "<key>_isEncrypted" flag, which later
 * runs read to skip it, so the migration can run on every launch without encrypting twice.
 */
package com.garlenex.fourSecure

import android.content.Context
import android.support.multidex.MultiDexApplication
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.encryptedWithAES128
import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher

class MyApplication : MultiDexApplication() {
    private val TAG = MyApplication::class.java.simpleName

    private var mRefWatcher: RefWatcher? = null

    /**
     * instance is assigned only in onCreate outside the analyzer process; reading it earlier, or
     * inside that process, throws UninitializedPropertyAccessException.
     */
    companion object {
        @get:JvmName("instance")
        lateinit var instance: MyApplication
            private set

        private fun setInstance(application: MyApplication) {
            instance = application
        }

        fun getInstance(): MyApplication {
            return instance
        }

        /**
         * Returns null in the analyzer process, where LeakCanary.install is never called.
         */
        fun getRefWatcher(context: Context): RefWatcher? {
            val application = context.applicationContext as MyApplication
            return application.mRefWatcher
        }
    }

    override fun onCreate() {
        super.onCreate()

        if (!LeakCanary.isInAnalyzerProcess(this)) {
            mRefWatcher = LeakCanary.install(this)
            setInstance(this)

            transitionSharedPreferencesWithAES()
        }
    }

    /**
     * transition:  encrypt if shared preference key matches
     */
    fun transitionSharedPreferencesWithAES(): Boolean {
        // get  SHARED_PREF_KEY_LAST_GCM_ID
        val sharedPref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
        val items = sharedPref.all

        for ((key, value) in items) {
            val isEncryptedKey = key + "_isEncrypted"
            // A missing flag defaults to false, so on a first run every matching string is treated
            // as plain text.
            var isEncrypted = sharedPref.getBoolean(isEncryptedKey, false)

            //Print all sharedPreferences keys
            LogUtils.d(TAG, "$key")

            val allSecureSharedPrefKeys = Constants.Secure.getAllSecureSharedPrefKeys()

            // encrypted ALL matched key value
            if (match(key, allSecureSharedPrefKeys)) {
                if (isEncrypted.not() && value is String) {
                    LogUtils.d(TAG, "[Encrypt] $key")

                    val encryptedValue = value.toString().encryptedWithAES128()

                    LogUtils.d(TAG, "encryptedValue : $encryptedValue")

                    encryptedValue?.let {
                        // The flag is committed only after the encrypted value commits, so a
                        // failed write leaves it false; a null encryption result writes nothing.
                        var isSuccess = sharedPref.edit().putString(key, it).commit()
                        if (isSuccess) {
                            isEncrypted = true
                            isSuccess = sharedPref.edit().putBoolean(isEncryptedKey, isEncrypted).commit()
                            LogUtils.d(TAG, "$isEncryptedKey is encrypted: $isSuccess")
                        }
                    }
                }
            }
        }
        // Returns true whatever was written.
        return true
    }

    fun match(itemKey: String, keys: Array<String>): Boolean {
        // Without this, a flag entry such as "token_isEncrypted" would itself match the key
        // "token".
        return if (itemKey.contains("_isEncrypted")) {
            false
        } else {
            var result = false
            for (key in keys) {
                // Substring test: with key "token", both "token" and "push_token_id" match.
                if (itemKey.contains(key)) {
                    result = true
                    break
                }
            }
            return result
        }

    }
}
