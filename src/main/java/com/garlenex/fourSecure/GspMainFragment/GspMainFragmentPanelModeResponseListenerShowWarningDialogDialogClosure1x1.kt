/*
 * Stateless singleton dialog button handler whose only action is dismissing the dialog that was
 * pressed.
 */
package com.garlenex.fourSecure.GspMainFragment

import android.content.DialogInterface

internal object GspMainFragmentPanelModeResponseListenerShowWarningDialogDialogClosure1x1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
