/*
 * Button listener that only dismisses its dialog and starts no other action.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface

internal object PanelSelectionFragmentPanelListAdapterShowDeleteConfirmDialogDialogClosure1x2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
