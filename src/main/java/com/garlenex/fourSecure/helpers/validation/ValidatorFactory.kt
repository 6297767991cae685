/*
 * Maps a ValidatorType to a configured validator, so a caller picks a rule set by type and then
 * calls validated on the result.
 */
package com.garlenex.fourSecure.helpers.validation

import com.garlenex.fourSecure.helpers.validation.validator.ConfirmPasswordValidator
import com.garlenex.fourSecure.helpers.validation.validator.EmailValidator
import com.garlenex.fourSecure.helpers.validation.validator.NormalValidator
import com.garlenex.fourSecure.helpers.validation.validator.PasswordValidator
import com.garlenex.fourSecure.helpers.validation.validator.UserNameValidator

class ValidatorFactory {
    companion object {
        /**
         * Defaults of 0 and 63 make the minimum check inert, since no length is below 0; a
         * 64-character value still fails the maximum check.
         */
        fun validator(type: ValidatorType, minLength: Int = 0, maxLength: Int = 63): ValidatorConvertible {
            // The when has no else, so adding a ValidatorType subclass won't compile until it is
            // handled here.
            return when(type) {
                is ValidatorType.username -> UserNameValidator(minLength, maxLength)
                is ValidatorType.password -> PasswordValidator(minLength, maxLength)
                is ValidatorType.confirmPassword -> ConfirmPasswordValidator(type.password, minLength, maxLength)
                is ValidatorType.email -> EmailValidator(minLength, maxLength)
                is ValidatorType.normal -> NormalValidator(minLength, maxLength)
            }
        }
    }
}
