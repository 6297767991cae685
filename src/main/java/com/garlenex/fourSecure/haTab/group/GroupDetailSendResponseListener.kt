/*
 * Handles a successful group command reply by passing the fragment and progress-bar flag to
 * VolleyResponseListener. On each response, it only passes the JSON to
 * CommandFragment.checkCommandResponseAndShowServerErrorToast.
 */
package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

internal class GroupDetailSendResponseListener(
        private val clickListener: GroupDetailFragmentOnCreateViewClosure13,
        fragment: CommandFragment,
        shouldShowProgressBar: Boolean) : VolleyResponseListener(fragment, shouldShowProgressBar) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
    }
}
