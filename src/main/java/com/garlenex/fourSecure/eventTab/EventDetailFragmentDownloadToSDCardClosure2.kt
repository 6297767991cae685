/*
 * A dialog cancel listener whose onCancel does nothing, so cancelling only closes the dialog.
 */
package com.garlenex.fourSecure.eventTab

import android.content.DialogInterface

internal object EventDetailFragmentDownloadToSDCardClosure2 : DialogInterface.OnCancelListener {
    override fun onCancel(it: DialogInterface?) {
        // do nothing
    }
}
