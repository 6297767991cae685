/*
 * Stateless dialog click listener whose handler ignores the dialog and button index and does
 * nothing.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.DialogInterface

internal object HCDeviceDetailFragmentOnCreateViewClosure18x1: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Unit // noop
    }
}
