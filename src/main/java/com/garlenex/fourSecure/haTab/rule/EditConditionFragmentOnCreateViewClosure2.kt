/*
 * Click handler that asks the user to confirm cancelling; confirming returns RESULT_CANCELED with
 * an empty Intent and closes the screen.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import com.garlenex.fourSecure.R

internal class EditConditionFragmentOnCreateViewClosure2(val fragment: EditConditionFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_cancel)
        // Only a positive button is set, so declining means dismissing with back or an outside
        // touch, both enabled below.
        builder.setPositiveButton(R.string.v2_yes) { _, _ ->
            fragment.requireActivity().setResult(Activity.RESULT_CANCELED, Intent())
            fragment.finishCurrentActivity()
        }

        val dialog = builder.create()
        fragment.mDialogs.add(dialog)
        dialog.show()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }

}
