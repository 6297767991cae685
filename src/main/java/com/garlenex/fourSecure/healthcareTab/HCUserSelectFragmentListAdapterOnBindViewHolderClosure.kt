/*
 * Click handler for one row of the user list. It returns the row position to the calling activity
 * as the selected user and closes the current screen.
 */
package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.content.Intent
import android.view.View

internal class HCUserSelectFragmentListAdapterOnBindViewHolderClosure(private val adapter: HCUserSelectFragment.ListAdapter, private val position: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        val intent = Intent()

        // The position is captured when the listener is created, so it must still match the row
        // when the click arrives.
        intent.putExtra(HCDeviceDetailFragment.SELECT_USER_EXTRA, position)
        adapter.fragment.requireActivity().setResult(Activity.RESULT_OK, intent)

        adapter.fragment.finishCurrentActivity()
    }
}
