/*
 * On a successful rename request, records the new name in GlobalInfo and reloads the panel list
 * through the fragment. Unlike the favorite and delete listeners, it does not check the response
 * status first.
 */
package com.garlenex.fourSecure.login

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

/**
 * Listens for a Volley async request (in another class).
 *
 */
class PanelSelectionFragmentPanelListAdapterDoPutPanelsPanelNamesClosure
    (private val adapter: PanelSelectionFragment.PanelListAdapter,
     private val panelName: String,
     fragment: CommandFragment,
     runAsyncTasksAfterResponse: Boolean) : VolleyResponseListener(fragment, runAsyncTasksAfterResponse) {

    /*
     * Upon successful API call
     */
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        // This is set whichever panel was renamed, since no panel identity is checked here.
        GlobalInfo.sPanelName = panelName

        // Refresh UI
        adapter.fragment.doGetPanelsPanels()
    }
}
