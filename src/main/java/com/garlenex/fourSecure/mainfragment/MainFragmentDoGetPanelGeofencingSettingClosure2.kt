/*
 * Error callback for the geofencing-settings request. The constructor passes the fragment
 * reference, the retry flag and the error message on to VolleyErrorListener, and onErrorExecute
 * has an empty body.
 */
package com.garlenex.fourSecure.mainfragment

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

class MainFragmentDoGetPanelGeofencingSettingClosure2(
        private val fragment: MainFragment,
        private val showProgressDialog: Boolean,
        referencedFragment: CommandFragment,
        keepRetrying: Boolean,
        errorMessage: String
) : VolleyErrorListener(referencedFragment, keepRetrying, errorMessage) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

    }
}
