/*
 * Checks the new-user dialog's fields when its positive button is pressed, and only then closes
 * the dialog and starts account creation. It is installed as the dialog's show listener and
 * replaces the button's click handler once the dialog is on screen. As a result, a failed check
 * leaves the dialog open with a toast instead of letting the button close it.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType

class AddNewUserShowListener(private val fragment: AccountListFragment, private val dialog: android.support.v7.app.AlertDialog) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface?) {

        // getButton gives the button only after the dialog is shown, which is why this runs in
        // onShow. The cast fails for any other dialog class.
        val button = (dialogInterface as android.support.v7.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Check for a valid User ID.
                try {
                    val userIDstr = fragment.mNewUseridEditText.getText().toString()
                    // The checks run in order: user ID, password, email. The first failure throws,
                    // and later fields are then not checked.
                    userIDstr.validated(ValidatorType.username, FlavorFactory.getFlavorInstance().newUserDigits(), 63)

                    // Check for a valid password.
                    val passwordStr = fragment.mNewUserPasswordEditText.getText().toString()
                    passwordStr.validated(ValidatorType.password, FlavorFactory.getFlavorInstance().newUserDigits(), 63)

                    // Check for a valid email address.
                    val emailAddressStr = fragment.mNewUserEmailEditText.getText().toString()
                    // Email gets 0 where the other two fields get newUserDigits(), and the same 63
                    // as they do.
                    emailAddressStr.validated(ValidatorType.email, 0, 63)
                } catch (e: ValidationException.IsEmptyException) {
                    // Each catch logs, shows the message as a toast if there is one, and returns
                    // without dismissing, so the user can correct the field. Other exception types
                    // are not caught here.
                    LogUtils.d(fragment.TAG, e.message ?: "")
                    e.message?.let { UIHelper.showToast(it) }
                    return
                } catch (e: ValidationException.LengthLimitException) {
                    LogUtils.d(fragment.TAG, e.message ?: "")
                    e.message?.let { UIHelper.showToast(it) }
                    return
                } catch (e: ValidationException.InvalidFormatException) {
                    LogUtils.d(fragment.TAG, e.message ?: "")
                    e.message?.let { UIHelper.showToast(it) }
                    return
                } catch (e: ValidationException.ContainsSpecialCharException) {
                    LogUtils.d(fragment.TAG, e.message ?: "")
                    e.message?.let { UIHelper.showToast(it) }
                    return
                } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                    LogUtils.d(fragment.TAG, e.message ?: "")
                    e.message?.let { UIHelper.showToast(it) }
                    return
                }

                // All good.  Dismiss dialog and kick off the add user process.
                dialog.dismiss()
                // This is reached only when all three checks passed, and runs after the dialog is
                // dismissed.
                fragment.doAddSlaveAccount()
            }
        })
    }
}
