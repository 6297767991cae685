package com.garlenex.fourSecure.login

import com.android.volley.Response
import com.garlenex.fourSecure.command.CommandFragment

import org.json.JSONObject

/**
 * Listens for a Volley async request (in another class).
 *
 */
class PanelSelectionFragmentPanelListAdapterDoDeletePanelsPanelsRequestClosure2
(private val adapter: PanelSelectionFragment.PanelListAdapter, 
        private val panelInfo: PanelSelectionFragment.PanelInfo) : Response.Listener<JSONObject> {

    /*
     * Upon successful API call
     */
    override fun onResponse(response: JSONObject?) {

        // Request finished; disable progress bar
        adapter.fragment.clearCommandSentDialog()

        // Checked after clearing the dialog, so the progress indicator closes even when the server
        // reports failure.
        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(response)

        // Local data is removed only after the server confirms, and then the list is reloaded.
        if (result) {

            // Delete panel from local data
            adapter.deleteLocalData(panelInfo)

            // Refresh UI
            adapter.fragment.doGetPanelsPanels()
        }
    }
}
