/*
 * Click handler for the panel options dialog. It closes the dialog, reads the chosen option label,
 * and calls the adapter action for that label, passing the panel's MAC or its PanelInfo.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface

import com.garlenex.fourSecure.R

internal class PanelSelectionFragmentPanelListAdapterShowPanelOptionsDialogInlinedApplyLambda1(private val adapter: PanelSelectionFragment.PanelListAdapter,
                                         private val panelInfo: PanelSelectionFragment.PanelInfo,
                                         private val options: ArrayList<*>) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()

        // Options are matched by their localized text, not by position. A label equal to the
        // set-favorite string calls doPostPanelsFavorite(mac, true) wherever it sits in the list,
        // and a label matching none of them does nothing.
        val s = options[which] as String
        if (s == adapter.fragment.getString(R.string.v2_samp_set_favorite)) {
            adapter.doPostPanelsFavorite(panelInfo.mac,true)

        } else if (s == adapter.fragment.getString(R.string.v2_samp_reset_favorite)) {
            adapter.doPostPanelsFavorite(panelInfo.mac,false)

        } else if (s == adapter.fragment.getString(R.string.v2_setting_change_image)) {
            adapter.showChangeImageOptionsDialog()

        } else if (s == adapter.fragment.getString(R.string.v2_rename)) {
            adapter.showEditPanelNameDialog(panelInfo)

        } else if (s == adapter.fragment.getString(R.string.v2_delete)) {
            adapter.showDeleteConfirmDialog(panelInfo)
        }
    }
}
