/*
 * Dialog click listener with an empty handler, so the button press has no effect of its own.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface

internal object DeviceListAdapterDelegateShowErrorDialogClosure : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Nothing to do
    }
}
