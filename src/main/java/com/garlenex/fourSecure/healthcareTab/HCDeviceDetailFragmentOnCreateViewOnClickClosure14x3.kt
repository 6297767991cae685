/*
 * Stateless dialog button listener whose click handler does nothing with the dialog or the button
 * index.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.DialogInterface

internal object HCDeviceDetailFragmentOnCreateViewOnClickClosure14x3: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Unit // noop
    }
}
