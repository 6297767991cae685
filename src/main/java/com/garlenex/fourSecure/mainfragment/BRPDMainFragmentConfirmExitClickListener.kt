/*
 * Click handler that opens the confirm-exit dialog over the fragment's hosting activity and hands
 * that dialog a callback.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

class BRPDMainFragmentConfirmExitClickListener(internal val fragment: BRPDMainFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        UIHelper.showConfirmExitDialog(fragment.activity as SingleFragmentActivity) {
            // The callback calls doEventReadAll on the fragment given to this listener.
            fragment.doEventReadAll()
        }
    }
}
