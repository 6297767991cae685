/*
 * Dialog cancel listener with an empty body, so cancelling runs no extra code.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

internal object TaiseiaDetailFragmentRADIOErrorListenerOnErrorExecuteClosure2 : DialogInterface.OnCancelListener {
    override fun onCancel(it: DialogInterface) {

    }
}
