/*
 * No-op OK handler for the DBT request's timeout dialog, which closes by itself.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface

internal object DeviceListAdapterDelegateDoDBTmodecontrolOnErrorExecuteClosure3x1 : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
