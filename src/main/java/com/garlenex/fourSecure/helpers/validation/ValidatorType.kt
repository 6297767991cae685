/*
 * Selector for ValidatorFactory; every case is a singleton except confirmPassword, which carries
 * the password to match.
 */
package com.garlenex.fourSecure.helpers.validation

sealed class ValidatorType {
    object username: ValidatorType()
    object password: ValidatorType()
    class confirmPassword(val password: String): ValidatorType()
    object email: ValidatorType()
    object normal: ValidatorType()
}
