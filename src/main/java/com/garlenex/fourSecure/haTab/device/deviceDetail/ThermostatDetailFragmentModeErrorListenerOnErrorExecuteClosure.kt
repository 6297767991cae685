/*
 * A stateless singleton dialog click listener whose onClick ignores its arguments and does
 * nothing.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

internal object ThermostatDetailFragmentModeErrorListenerOnErrorExecuteClosure : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, p1: Int) {
    }

}
