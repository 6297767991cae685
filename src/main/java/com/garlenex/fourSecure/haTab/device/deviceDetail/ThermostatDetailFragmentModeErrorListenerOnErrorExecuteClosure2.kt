/*
 * A stateless singleton dialog cancel listener whose onCancel ignores the dialog and does nothing.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

internal object ThermostatDetailFragmentModeErrorListenerOnErrorExecuteClosure2 : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface?) {
    }
}
