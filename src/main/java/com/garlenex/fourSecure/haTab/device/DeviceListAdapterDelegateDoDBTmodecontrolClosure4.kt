/*
 * Click listener that does nothing; the DBT confirmation uses it for Cancel, and the dialog closes
 * by itself.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface

internal object DeviceListAdapterDelegateDoDBTmodecontrolClosure4 : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
