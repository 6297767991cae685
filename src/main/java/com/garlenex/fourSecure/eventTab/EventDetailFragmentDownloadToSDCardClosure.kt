/*
 * A dialog click listener whose onClick does nothing, leaving the click's default behavior
 * unchanged.
 */
package com.garlenex.fourSecure.eventTab

import android.content.DialogInterface

internal object EventDetailFragmentDownloadToSDCardClosure : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        // do nothing
    }
}
