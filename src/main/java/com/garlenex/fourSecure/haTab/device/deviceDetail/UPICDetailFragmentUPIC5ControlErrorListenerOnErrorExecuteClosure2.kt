/*
 * Stateless singleton dialog cancel listener; onCancel ignores its nullable dialog argument and
 * does nothing.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

internal object UPICDetailFragmentUPIC5ControlErrorListenerOnErrorExecuteClosure2 : DialogInterface.OnCancelListener {
  override fun onCancel(dialog: DialogInterface?) {
  }
}
