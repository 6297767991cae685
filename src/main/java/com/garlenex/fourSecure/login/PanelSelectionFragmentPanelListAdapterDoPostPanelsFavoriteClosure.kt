package com.garlenex.fourSecure.login

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

/**
 * Listens for a Volley async request (in another class).
 *
 */
class PanelSelectionFragmentPanelListAdapterDoPostPanelsFavoriteClosure
    (private val adapter: PanelSelectionFragment.PanelListAdapter,
     private val showProgressDialog: Boolean,
     fragment: CommandFragment,
     runAsyncTasksAfterResponse: Boolean) : VolleyResponseListener(fragment, runAsyncTasksAfterResponse) {

    /**
     * Upon successful API call, refresh the panel list.
     */
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        // Check the response status
        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        // Only a successful status triggers a reload; on failure the list on screen stays as it
        // was.
        if (result) {

            // Refresh UI
            adapter.fragment.doGetPanelsPanels()
        }
    }
}
