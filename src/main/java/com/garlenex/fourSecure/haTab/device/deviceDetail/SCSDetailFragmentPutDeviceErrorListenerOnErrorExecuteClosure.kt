/*
 * Dialog click listener that takes no action for any button; one shared object instance.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

internal object SCSDetailFragmentPutDeviceErrorListenerOnErrorExecuteClosure : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // Do nothing
    }
}
