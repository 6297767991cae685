/*
 * Empty dialog button handler: pressing the button only closes the dialog.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

internal object TMST15DetailFragmentPANELDEVICESETErrorListenerOnErrorExecuteClosure : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
