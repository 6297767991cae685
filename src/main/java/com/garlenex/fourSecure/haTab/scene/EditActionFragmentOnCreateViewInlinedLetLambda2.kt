/*
 * Click handler that opens a yes dialog and, on yes, finishes the host activity with
 * RESULT_CANCELED and an empty result intent.
 */
package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View

import com.garlenex.fourSecure.R

// Asks for confirmation before cancelling the edit and closing the screen.
internal class EditActionFragmentOnCreateViewInlinedLetLambda2(
    private val fragment: EditActionFragment,
    private val view: View
) : View.OnClickListener {

    override fun onClick(it: View) {
        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_cancel)
        // Only a positive button is set, so back or a touch outside is the way to close the dialog
        // without effect, as the flags below allow.
        builder.setPositiveButton(R.string.v2_yes) { _, _ ->
            val intent = Intent()
            fragment.requireActivity().setResult(Activity.RESULT_CANCELED, intent)
            fragment.finishCurrentActivity()
        }
        val dialog = builder.create()
        // Kept in the fragment's mDialogs list as well as shown.
        fragment.mDialogs.add(dialog)
        dialog.show()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }
}
