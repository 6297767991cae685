/*
 * Adds String extensions that encrypt and decrypt through AES128Chiper, defaulting the key to the
 * device's ANDROID_ID read through the application instance.
 */
@file:JvmName("StringChiperExtKt")

package com.garlenex.fourSecure.helpers

import android.provider.Settings

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper

/**
 * JvmOverloads also emits a Java overload that takes no key and uses ANDROID_ID.
 */
@JvmOverloads
fun String.encryptedWithAES128(key: String = Settings.Secure.getString(MyApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)): String? = AES128Chiper.encrypt(this, key)

/**
 * Decryption only recovers the text when given the key that encrypted it.
 */
@JvmOverloads
fun String.decryptedWithAES128(key: String = Settings.Secure.getString(MyApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)): String? = AES128Chiper.decrypt(this, key)
