package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

/**
 * This class is the on click listener for the ok button of error dialog.
 * Just make the dialog disappear.
 */
internal object HueDetailFragmentPANELDEVICECONTROLErrorListenerOnErrorExecuteClosure : DialogInterface.OnClickListener {
    /**
     * The body is empty because the dialog closes itself after a button click, so nothing else has
     * to run here.
     */
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
    }
}
