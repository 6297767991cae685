/*
 * No-op OK handler for the timeout dialog after a failed Taiseia command.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface

internal object DeviceListAdapterDelegateTYPETAISEIAErrorListenerOnErrorExecuteClosure : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
