package com.garlenex.fourSecure.haTab.group

import android.view.View

/**
 * The listener for handling shutter mask dismiss clicking events.
 */
internal object GroupListFragmentInitShutterControlMaskClosure : View.OnClickListener {

    override fun onClick(v: View) {
        // Tapping the visible mask hides it; INVISIBLE keeps its layout space.
        if (v.visibility == View.VISIBLE) {
            v.visibility = View.INVISIBLE
        }
    }
}
