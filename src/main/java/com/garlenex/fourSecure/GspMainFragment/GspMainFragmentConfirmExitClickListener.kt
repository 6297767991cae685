/*
 * Click listener for an exit confirmation dialog; the callback it passes to UIHelper calls
 * doEventReadAll on the fragment, but only when the current tab position matches the event tab's
 * index.
 */
package com.garlenex.fourSecure.GspMainFragment

import android.view.View
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

internal class GspMainFragmentConfirmExitClickListener(private val gspMainFragment: GspMainFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        UIHelper.showConfirmExitDialog(gspMainFragment.activity as SingleFragmentActivity) {
            if (gspMainFragment.mCurrentTabPosition == gspMainFragment.mTabList.indexOf(gspMainFragment.mTabEvent)) {
                gspMainFragment.doEventReadAll()
            }
        }
    }
}
