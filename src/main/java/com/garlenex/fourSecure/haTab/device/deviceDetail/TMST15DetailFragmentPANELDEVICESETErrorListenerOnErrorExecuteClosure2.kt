/*
 * Empty cancel handler: cancelling the dialog triggers no further action.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

internal object TMST15DetailFragmentPANELDEVICESETErrorListenerOnErrorExecuteClosure2 : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
    }
}
