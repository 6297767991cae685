package com.garlenex.fourSecure.helpers

import android.os.Build
import android.util.Log

import com.garlenex.fourSecure.BuildConfig
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.models.DevicesCenter

/**
 * general helpers, called statically from Java (Helper.x()) and Kotlin
 */
object Helper {

    @JvmStatic
    fun logExecptionStackTrace(e: Throwable?) {
        if (e == null) {
            return
        }
        LogUtils.e("climax.4secure", Log.getStackTraceString(e))
    }

    /**
     * @return true if the text is a whole or decimal number >= 0
     */
    @JvmStatic
    fun isNonNegativeNumeric(str: String?): Boolean {
        if (str == null || str.isEmpty()) {
            return false
        }
        val value = str.trim().toDoubleOrNull() ?: return false
        return value >= 0
    }

    /**
     * @param viewId the resource id of a form field
     * @return true if the current flavor requires this field to be filled
     */
    @JvmStatic
    fun isRequiredChecking(viewId: Int): Boolean {
        val requiredIds = FlavorFactory.getFlavorInstance().getRequireCheckingResId() ?: return false
        return requiredIds.contains(viewId)
    }

    @JvmStatic
    fun <T> filterList(list: List<T>, predicate: DevicesCenter.Predicate<T>): ArrayList<T> {
        val result = ArrayList<T>()
        for (item in list) {
            if (predicate.apply(item)) {
                result.add(item)
            }
        }
        return result
    }

    @JvmStatic
    fun isSupportZSeriesSDRecording(): Boolean {
        return FlavorFactory.getFlavorInstance().isEnableZSeriesSDRecord()
    }

    /**
     * @param fw camera firmware version, empty when the camera did not report one
     */
    @JvmStatic
    fun isSupportR3SDRecording(fw: String?): Boolean {
        return FlavorFactory.getFlavorInstance().isEnableR3SDRecord() && !fw.isNullOrBlank()
    }

    /**
     * P2P needs the native network library, which is only loaded from API 21 (see MainActivity)
     */
    @JvmStatic
    fun isSupportP2p(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    @JvmStatic
    fun hexStringToByteArray(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len - 1) {
            data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    @JvmStatic
    fun getVersion(): String {
        return BuildConfig.VERSION_NAME
    }

    @JvmStatic
    fun isEmailValid(email: String): Boolean {
        return email.isEmailValid()
    }
}
