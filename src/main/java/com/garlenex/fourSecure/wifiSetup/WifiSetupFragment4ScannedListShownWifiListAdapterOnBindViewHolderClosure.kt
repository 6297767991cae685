/*
 * Click listener that sets the adapter's fragment selection to a WifiAP with five empty strings
 * and false, then opens the fragment's Wi-Fi setting dialog.
 */
package com.garlenex.fourSecure.wifiSetup

import android.view.View

internal class WifiSetupFragment4ScannedListShownWifiListAdapterOnBindViewHolderClosure(private val adapter: WifiSetupFragment4_ScannedListShown.WifiListAdapter) : View.OnClickListener {

    override fun onClick(view: View) {
        adapter.fragment.mSelectedAP = WifiAP("", "", "", "", "", false)
        adapter.fragment.showWifiSettingDialog()
    }
}
