/*
 * Response callback that passes the reply to CommandFragment's shared response check and does
 * nothing else, whatever that check returns.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

internal class GroupListFragmentInitShutterControlMaskClosure4x1(private val outer: View.OnClickListener, fragment: CommandFragment, withProgress: Boolean) : VolleyResponseListener(fragment, withProgress) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
    }
}
