/*
 * No-op cancel handler for the radiator command's timeout dialog.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface

internal object DeviceListAdapterDelegateDoRadiatorOnOffOnErrorExecuteClosure3x2 : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface?) {

    }
}
