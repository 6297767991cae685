/*
 * Dialog click listener that calls UIHelper.logout with the given activity and a null argument,
 * whichever button was clicked, skipped when that activity is already finishing.
 */
package com.garlenex.fourSecure

import android.content.DialogInterface

import com.garlenex.fourSecure.helpers.UIHelper

internal class FourControlMainFragmentOnBackKeyPressedClosure(private val parentActivity: SingleFragmentActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (!parentActivity.isFinishing)
            UIHelper.logout(parentActivity, null)
    }
}
