/*
 * Checks a confirmation entry: first the length bounds, then exact equality with the password
 * given at construction; the first failure throws.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class ConfirmPasswordValidator(val password: String, val minLength: Int, val maxLength: Int): ValidatorConvertible {
    /**
     * Logs the bounds each time one is built, which is once per factory call.
     */
    init {
        Log.d("ConfirmPasswordValidator", "min: $minLength, max: $maxLength")
    }

    /**
     * There is no empty check, so with minLength 0 an empty value reaches the equality check and
     * passes only if password is also empty.
     */
    override fun validated(value: String): String {
        if (value.length < minLength) throw ValidationException.LengthLimitException(
            MyApplication.instance.getString(R.string.v2_mg_max_limit_length),
        minLength, maxLength)
        if (value.length > maxLength) throw ValidationException.LengthLimitException(
            MyApplication.instance.getString(R.string.v2_mg_max_limit_length),
        minLength, maxLength)
        // The comparison is exact and case-sensitive, so "Abc" against "abc" throws.
        if (value != password) throw ValidationException.ConfirmPasswordNotMatchPasswordException(
            MyApplication.instance.getString(R.string.v2_mg_confirm_password_failed))
        return value
    }
}
