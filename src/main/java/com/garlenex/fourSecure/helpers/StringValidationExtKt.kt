/*
 * Holds string checks: a regex email test, a search for any special character, and a step that
 * obtains a validator from ValidatorFactory and returns its result.
 */
@file:JvmName("StringValidationExtKt")

package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.helpers.validation.ValidatorFactory
import com.garlenex.fourSecure.helpers.validation.ValidatorType

import java.util.regex.Pattern

fun String.isEmailValid(): Boolean {
    val p = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE)
    val m = p.matcher(this)

    return m.matches()
}


/**
 * find() succeeds if any single character matches the class anywhere in the string.
 */
fun String.isContainsSpecialCharsPattern(specialCharsPattern: String = "[~,:;\\\\\"|<>’=!@#$%^&*()-/]"): Boolean {
    val p = Pattern.compile(specialCharsPattern)
    val m = p.matcher(this)

    return m.find()
}

@Throws(Exception::class)
fun String.validated(validatorType: ValidatorType, minLength: Int = 0, maxLength: Int = 63): String {
    val validator = ValidatorFactory.validator(validatorType, minLength, maxLength)

    return validator.validated(this)
}
