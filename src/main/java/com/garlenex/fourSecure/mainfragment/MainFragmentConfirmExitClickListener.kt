/*
 * Handles a click by asking the user to confirm exiting; once they confirm, all events are marked
 * read, but only when the event tab is the tab currently selected.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

class MainFragmentConfirmExitClickListener(private val fragment: MainFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        UIHelper.showConfirmExitDialog(fragment.activity as SingleFragmentActivity) {
            if (fragment.mCurrentTabPosition == fragment.mTabList.indexOf(fragment.mTabEvent)) {
                fragment.doEventReadAll()
            }
        }
    }
}
