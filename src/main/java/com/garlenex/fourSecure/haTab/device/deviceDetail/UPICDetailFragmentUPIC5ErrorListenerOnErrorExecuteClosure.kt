/*
 * Stateless singleton dialog click listener whose onClick ignores both the dialog and the button
 * index.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

internal object UPICDetailFragmentUPIC5ErrorListenerOnErrorExecuteClosure : DialogInterface.OnClickListener {
  override fun onClick(dialogInterface: DialogInterface, i: Int) {
  }
}
