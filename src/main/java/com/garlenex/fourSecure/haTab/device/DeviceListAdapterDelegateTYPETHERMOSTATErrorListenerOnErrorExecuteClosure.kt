/*
 * No-op OK handler for the timeout dialog after a failed thermostat command.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface

internal object DeviceListAdapterDelegateTYPETHERMOSTATErrorListenerOnErrorExecuteClosure : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
