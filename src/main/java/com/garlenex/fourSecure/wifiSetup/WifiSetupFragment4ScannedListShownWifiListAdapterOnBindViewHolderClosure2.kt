/*
 * Click listener tied to one scanned WifiAP. It stores that AP as the fragment's selection and
 * enables the Next button. It then clears the selected flag on every list entry, sets it on this
 * AP and redraws the list.
 */
package com.garlenex.fourSecure.wifiSetup

import android.view.View

internal class WifiSetupFragment4ScannedListShownWifiListAdapterOnBindViewHolderClosure2(private val adapter: WifiSetupFragment4_ScannedListShown.WifiListAdapter, private val ap: WifiAP) : View.OnClickListener {

    override fun onClick(view: View) {
        adapter.fragment.mSelectedAP = ap
        adapter.fragment.mNextButton.isEnabled = true

        for (wifiAp in adapter.fragment.mWifiList) {
            wifiAp.setSelected(false)
        }

        adapter.fragment.mSelectedAP!!.setSelected(true)
        adapter.notifyDataSetChanged()
    }
}
