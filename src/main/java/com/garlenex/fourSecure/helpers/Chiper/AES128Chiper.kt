package com.garlenex.fourSecure.helpers.Chiper

import android.provider.Settings
import android.util.Base64

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.helpers.Helper

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-128 (CBC, PKCS5 padding) for values kept in shared preferences.
 * The 128-bit key is the MD5 digest of the key string (by default the device ANDROID_ID).
 * Output: Base64 (NO_WRAP) of a random 16-byte IV followed by the cipher text.
 */
class AES128Chiper {

    companion object {
        private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        private const val IV_LENGTH = 16

        private fun defaultKey(): String =
                Settings.Secure.getString(MyApplication.instance.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        private fun secretKey(key: String): SecretKeySpec {
            val digest = MessageDigest.getInstance("MD5").digest(key.toByteArray(Charsets.UTF_8))
            return SecretKeySpec(digest, "AES")
        }

        /**
         * @return the encrypted text, or null if encryption failed
         */
        @JvmStatic
        @JvmOverloads
        fun encrypt(text: String?, key: String = defaultKey()): String? {
            if (text == null) return null
            return try {
                val iv = ByteArray(IV_LENGTH)
                SecureRandom().nextBytes(iv)
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), IvParameterSpec(iv))
                val encrypted = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
                Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
            } catch (e: Exception) {
                Helper.logExecptionStackTrace(e)
                null
            }
        }

        /**
         * @return the plain text, or null if the text is not a value made by encrypt() with this key
         */
        @JvmStatic
        @JvmOverloads
        fun decrypt(text: String?, key: String = defaultKey()): String? {
            if (text == null || text.isEmpty()) return null
            return try {
                val data = Base64.decode(text, Base64.NO_WRAP)
                if (data.size <= IV_LENGTH) return null
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.DECRYPT_MODE, secretKey(key), IvParameterSpec(data, 0, IV_LENGTH))
                String(cipher.doFinal(data, IV_LENGTH, data.size - IV_LENGTH), Charsets.UTF_8)
            } catch (e: Exception) {
                Helper.logExecptionStackTrace(e)
                null
            }
        }
    }
}
