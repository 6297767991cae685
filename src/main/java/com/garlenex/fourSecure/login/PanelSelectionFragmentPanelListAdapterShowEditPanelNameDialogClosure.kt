/*
 * When the edit-name dialog appears, fills the name field with the panel's current name, focuses
 * it, shows the soft keyboard and rewires the positive button. A name longer than the adapter's
 * TEXT_MAXIMUM_LENGTH only produces a toast. Any other name dismisses the dialog and goes, with
 * the panel's MAC, to doPutPanelsPanelNames.
 */
package com.garlenex.fourSecure.login

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

internal class PanelSelectionFragmentPanelListAdapterShowEditPanelNameDialogClosure
(private val adapter: PanelSelectionFragment.PanelListAdapter,
 private val view: View, private val panelInfo: PanelSelectionFragment.PanelInfo, private val dialog: AlertDialog) : DialogInterface.OnShowListener {
    // The buttons exist only once the dialog is shown. A listener set straight on the button
    // replaces AlertDialog's automatic dismiss, so a name that is too long leaves the dialog open.
    override fun onShow(dialogInterface: DialogInterface) {
        val panelNameEditText = view.findViewById<EditText>(R.id.panel_name_edit_text)
        panelNameEditText.setText(panelInfo.name)
        panelNameEditText.requestFocus()

        val activity: Activity = adapter.fragment.requireActivity()
        UIHelper.showSoftKeyboard(activity, panelNameEditText)

        // Set positive button
        (dialogInterface as AlertDialog)
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener { v ->

                    // Check the name length
                    if (panelNameEditText.text.length > adapter.TEXT_MAXIMUM_LENGTH) {

                        val msg: String = adapter.fragment.getString(R.string.v2_mg_max_limit_length)

                        UIHelper.showToast(msg)
                    }

                    else {

                        // Dismiss dialog
                        dialog.dismiss()

                        // Save the edited panel name (local + server)
                        adapter.doPutPanelsPanelNames(panelInfo.mac, panelNameEditText.text.toString())
                    }

                }
    }
}
