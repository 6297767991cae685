/*
 * Button listener that only dismisses its dialog; no rename is saved.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface

internal object PanelSelectionFragmentPanelListAdapterShowEditPanelNameDialogDialogClosure1x1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
