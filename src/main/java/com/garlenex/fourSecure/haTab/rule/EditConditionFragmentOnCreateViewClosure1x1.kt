/*
 * Singleton listener for dialog buttons that need a handler but no action.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.DialogInterface

// only for do nothing
internal object EditConditionFragmentOnCreateViewClosure1x1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
