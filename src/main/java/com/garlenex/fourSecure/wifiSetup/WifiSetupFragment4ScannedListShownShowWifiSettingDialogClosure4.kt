/*
 * Click listener that dismisses the AlertDialog it was built with, whichever view was clicked.
 */
package com.garlenex.fourSecure.wifiSetup

import android.app.AlertDialog
import android.view.View

internal class WifiSetupFragment4ScannedListShownShowWifiSettingDialogClosure4(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
