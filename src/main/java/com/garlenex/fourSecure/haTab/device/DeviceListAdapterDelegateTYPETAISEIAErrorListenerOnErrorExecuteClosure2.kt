/*
 * No-op cancel handler for the Taiseia command's timeout dialog.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface

internal object DeviceListAdapterDelegateTYPETAISEIAErrorListenerOnErrorExecuteClosure2 : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface?) {

    }
}
