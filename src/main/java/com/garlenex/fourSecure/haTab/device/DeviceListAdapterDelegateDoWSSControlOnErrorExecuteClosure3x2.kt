/*
 * No-op cancel handler for the WSS button command's timeout dialog.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface

internal object DeviceListAdapterDelegateDoWSSControlOnErrorExecuteClosure3x2 : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface?) {

    }
}
