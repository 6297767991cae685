/*
 * A click shows the confirm-exit dialog; on confirmation, events are marked read only while the
 * events tab is selected.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

class ConfirmExitClickListener(private val fragment : GXMainFragment) : View.OnClickListener{

        override fun onClick(it: View) {
            // The cast fails unless the host is a SingleFragmentActivity.
            val activity = fragment.activity as SingleFragmentActivity
                UIHelper.showConfirmExitDialog(activity) {
                    if (fragment.mCurrentTabPosition == fragment.TAB_POSITION_EVENTS) {
                        fragment.doEventReadAll()
                    }
                }

        }

    }
