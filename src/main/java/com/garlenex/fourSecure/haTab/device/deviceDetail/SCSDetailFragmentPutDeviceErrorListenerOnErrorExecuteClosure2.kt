/*
 * Dialog cancel listener that takes no action on cancel; one shared object instance.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

internal object SCSDetailFragmentPutDeviceErrorListenerOnErrorExecuteClosure2 : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        // Do nothing
    }
}
