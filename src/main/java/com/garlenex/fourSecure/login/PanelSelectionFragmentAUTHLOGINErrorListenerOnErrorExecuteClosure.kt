package com.garlenex.fourSecure.login

import android.content.DialogInterface

/**
 * A single shared instance works because the listener keeps no state.
 */
internal object PanelSelectionFragmentAUTHLOGINErrorListenerOnErrorExecuteClosure : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Nothing to do; the button only closes the dialog
    }
}
