/*
 * Handles a failed group command from GroupDetailFragmentOnCreateViewClosure13 by passing the
 * fragment, the progress-bar flag and the command to VolleyErrorListener; its own onErrorExecute
 * adds nothing.
 */
package com.garlenex.fourSecure.haTab.group

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class GroupDetailSendErrorListener(
        private val clickListener: GroupDetailFragmentOnCreateViewClosure13,
        fragment: CommandFragment,
        shouldShowProgressBar: Boolean,
        command: String) : VolleyErrorListener(fragment, shouldShowProgressBar, command) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
