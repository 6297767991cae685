package com.garlenex.fourSecure.helpers.validation

sealed class ValidationException: Exception {
    protected constructor(message: String): super(message)

    class IsEmptyException: Exception {
        constructor(message: String): super(message)
    }

    class LengthLimitException: Exception {
        val minLength: Int
        val maxLength: Int

        constructor(message: String, minLength: Int, maxLength: Int): super(message) {
            this.minLength = minLength
            this.maxLength = maxLength
        }
    }

    class InvalidFormatException: Exception {
        constructor(message: String): super(message)
    }

    class ContainsSpecialCharException: Exception {
        constructor(message: String): super(message)
    }

    class ConfirmPasswordNotMatchPasswordException: Exception {
        constructor(message: String): super(message)
    }
}
