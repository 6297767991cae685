/*
 * Dialog button click handler with an empty body, so clicks run no extra code.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

internal object TaiseiaDetailFragmentModeErrorListenerOnErrorExecuteClosure : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {

    }
}
