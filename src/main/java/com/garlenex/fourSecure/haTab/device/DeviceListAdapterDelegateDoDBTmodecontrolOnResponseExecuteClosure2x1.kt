/*
 * No-op OK handler for the dialog that shows the DBT mode the server returned.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface

internal object DeviceListAdapterDelegateDoDBTmodecontrolOnResponseExecuteClosure2x1 : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
