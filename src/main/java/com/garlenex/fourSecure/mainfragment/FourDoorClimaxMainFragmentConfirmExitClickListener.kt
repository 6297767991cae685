/*
 * Click handler that shows the confirm-exit dialog on the fragment's activity and supplies it with
 * a callback.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

class FourDoorClimaxMainFragmentConfirmExitClickListener(val fragment: FourDoorClimaxMainFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        UIHelper.showConfirmExitDialog(fragment.activity as SingleFragmentActivity) {
            // The callback runs doEventReadAll on the fragment this listener was built with.
            fragment.doEventReadAll()
        }
    }
}
