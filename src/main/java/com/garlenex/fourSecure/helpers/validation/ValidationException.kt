/*
 * Typed failures thrown by the validators, each with a localized message; the sealed parent lets a
 * caller catch one type and branch over all five cases.
 */
package com.garlenex.fourSecure.helpers.validation

/**
 * The protected constructor means only these nested classes can extend it.
 */
sealed class ValidationException: Exception {
    protected constructor(message: String): super(message)

    class IsEmptyException: ValidationException {
        constructor(message: String): super(message)
    }

    class LengthLimitException: ValidationException {
        /**
         * Bounds of the validator that threw, copied from its constructor, whichever end was
         * crossed.
         */
        val minLength: Int
        val maxLength: Int

        constructor(message: String, minLength: Int, maxLength: Int): super(message) {
            this.minLength = minLength
            this.maxLength = maxLength
        }
    }

    class InvalidFormatException: ValidationException {
        constructor(message: String): super(message)
    }

    class ContainsSpecialCharException: ValidationException {
        constructor(message: String): super(message)
    }

    class ConfirmPasswordNotMatchPasswordException: ValidationException {
        constructor(message: String): super(message)
    }
}
