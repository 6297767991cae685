/*
 * Click handler that records the captured panel's MAC as the adapter's selected panel, then opens
 * that panel's options dialog.
 */
package com.garlenex.fourSecure.login

import android.view.View

internal class PanelSelectionFragmentPanelListAdapterOnBindViewHolderClosure2(private val adapter: PanelSelectionFragment.PanelListAdapter, private val panelInfo: PanelSelectionFragment.PanelInfo) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.mSelectedPanelMac = panelInfo.mac
        adapter.showPanelOptionsDialog(panelInfo)
    }
}
