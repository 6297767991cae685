/*
 * Singleton dialog click listener; its handler ignores both arguments and has no effect when
 * called.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.DialogInterface

internal object HCDeviceDetailFragmentOnCreateViewClosure18x2: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Unit // noop
    }
}
