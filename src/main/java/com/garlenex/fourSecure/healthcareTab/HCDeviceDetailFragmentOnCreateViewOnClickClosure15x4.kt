/*
 * Shared dialog click listener object; clicking runs an empty handler that ignores the dialog and
 * button.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.DialogInterface

internal object HCDeviceDetailFragmentOnCreateViewOnClickClosure15x4: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Unit // noop
    }
}
