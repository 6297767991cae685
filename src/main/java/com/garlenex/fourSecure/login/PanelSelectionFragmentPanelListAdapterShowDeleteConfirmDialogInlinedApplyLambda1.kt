/*
 * Button listener that passes the captured panel to the adapter's doDeletePanelsPanels. It does
 * not dismiss the dialog itself.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface

internal class PanelSelectionFragmentPanelListAdapterShowDeleteConfirmDialogInlinedApplyLambda1(private val adapter: PanelSelectionFragment.PanelListAdapter, private val panelInfo: PanelSelectionFragment.PanelInfo) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        adapter.doDeletePanelsPanels(panelInfo)
    }
}
