/*
 * Handles a click that opens ByPassActivity from GXMainFragment, asking remembered users to
 * confirm their stored password in a dialog first. The remembered flag and the stored password are
 * read once per click, before the dialog is built, and the submit handler compares the typed text
 * against that snapshot. The created dialog is added to the fragment's mDialogs list before it is
 * shown.
 */
package com.garlenex.fourSecure.mainfragment

import android.support.v7.app.AlertDialog
import android.view.View
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.ByPassActivity
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper

class ByPassActivityClickListener(private val fragment : GXMainFragment) : View.OnClickListener{

    override fun onClick(it: View) {

        val isUserRemembered = SharedPreferencesHelper(fragment.context).getIsUserRemembered(false)
        val password = SharedPreferencesHelper(fragment.context).getPassword("")
        if (isUserRemembered) {
            // Remembered users must re-enter their password first
            val alertContentView = fragment.layoutInflater
                .inflate(R.layout.dialog_confirm_password, null)
            val builder = AlertDialog.Builder(fragment.context)
            builder.setTitle(R.string.v2_pw)
            builder.setMessage("")
            builder.setView(alertContentView)
            builder.setPositiveButton(R.string.v2_submit) { _, _ ->
                fragment.mCheckPassword = alertContentView.findViewById(R.id.check_password)
                val checkpassword = fragment.mCheckPassword!!.text.toString()
                // Only an exact, case-sensitive match opens the activity; any other input shows
                // the wrong-password toast, and the dialog still closes.
                if (checkpassword == password) {
                    fragment.startNewActivity(
                        false,
                        ByPassActivity.newIntent(fragment.context)
                    )
                } else {
                    UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_pw_wrong))
                }
            }
            builder.setNegativeButton(R.string.v2_cancel) { _, _ ->
            }
            val dialog = builder.create()
            fragment.mDialogs.add(dialog)
            dialog.show()
        } else {
            // Users who are not remembered skip the dialog and open the activity directly.
            fragment.startNewActivity(false, ByPassActivity.newIntent(fragment.context))
        }

    }

}
