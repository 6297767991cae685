package com.garlenex.fourSecure.login

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

/**
 * Listens for a Volley async request (in another class).
 *
 */
class PanelSelectionFragmentPanelListAdapterDoPostPanelsFavoriteClosure2
    (private val adapter: PanelSelectionFragment.PanelListAdapter,
     private val showProgressDialog: Boolean,
     private val command: String,
     fragment: CommandFragment,
     runAsyncTasksAfterResponse: Boolean,
     errorText: String) : VolleyErrorListener(fragment, runAsyncTasksAfterResponse, errorText) {

    /*
     * Upon unsuccessful API call; nothing extra to do
     */
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
