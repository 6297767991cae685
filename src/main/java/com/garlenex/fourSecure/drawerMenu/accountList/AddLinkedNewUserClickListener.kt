/*
 * Validates the new linked user's id and password typed into the account list fragment's edit
 * texts and calls doRegisterLinkUser only once both pass. Each of the five caught validation
 * failures is logged, shown as a toast when it carries a message, and ends the click without
 * registering.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.view.View
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType

class AddLinkedNewUserClickListener(private val showListener: AddLinkedNewUserShowListener) : View.OnClickListener {

    override fun onClick(view: View?) {

        // check validation before request server
        try {
            // The user id is checked before the password, so when both fields are bad only the
            // user id's error is reported.
            showListener.accountListFragment.mNewUseridEditText.text.toString().validated(
                ValidatorType.username, FlavorFactory.getFlavorInstance().newUserDigits(), 63
            )

            showListener.accountListFragment.mNewUserPasswordEditText.text.toString().validated(
                ValidatorType.password, FlavorFactory.getFlavorInstance().newUserDigits(), 63
            )

        } catch (e: ValidationException.IsEmptyException) {
            // The log gets an empty string when the exception has no message, but the toast is
            // skipped entirely in that case.
            LogUtils.d(showListener.accountListFragment.TAG, e.message ?: "")
            e.message?.run {
                UIHelper.showToast(this)
            }
            return
        } catch (e: ValidationException.LengthLimitException) {
            LogUtils.d(showListener.accountListFragment.TAG, e.message ?: "")
            e.message?.run {
                UIHelper.showToast(this)
            }
            return
        } catch (e: ValidationException.InvalidFormatException) {
            LogUtils.d(showListener.accountListFragment.TAG, e.message ?: "")
            e.message?.run {
                UIHelper.showToast(this)
            }
            return
        } catch (e: ValidationException.ContainsSpecialCharException) {
            LogUtils.d(showListener.accountListFragment.TAG, e.message ?: "")
            e.message?.run {
                UIHelper.showToast(this)
            }
            return
        } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
            LogUtils.d(showListener.accountListFragment.TAG, e.message ?: "")
            e.message?.run {
                UIHelper.showToast(this)
            }
            return
        }

        // This is reached only when neither validation threw; the dialog is handed to the fragment
        // and is not dismissed here.
        showListener.accountListFragment.doRegisterLinkUser(showListener.dialog)
    }
}
