package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

/**
 * This class is the on cancel listener for error dialog.
 * Just make the dialog disappear.
 */
internal object HueDetailFragmentPANELDEVICECONTROLErrorListenerOnErrorExecuteClosure2 : DialogInterface.OnCancelListener {
    /**
     * Cancelling already closes the dialog, so no extra work is needed here.
     */
    override fun onCancel(dialogInterface: DialogInterface) {
    }
}
