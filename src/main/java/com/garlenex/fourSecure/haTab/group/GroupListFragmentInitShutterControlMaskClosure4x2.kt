/*
 * Error callback for a request issued by an outer click listener; its hook is empty, so only the
 * base VolleyErrorListener handling takes place.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class GroupListFragmentInitShutterControlMaskClosure4x2(private val outer: View.OnClickListener, fragment: CommandFragment, withProgress: Boolean, command: String) : VolleyErrorListener(fragment, withProgress, command) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
