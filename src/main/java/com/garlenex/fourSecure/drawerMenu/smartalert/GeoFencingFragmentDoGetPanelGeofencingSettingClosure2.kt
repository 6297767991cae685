/*
 * Volley error listener for the geofence settings request; it passes its fragment, flag and tag to
 * VolleyErrorListener and adds no work of its own in onErrorExecute.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

class GeoFencingFragmentDoGetPanelGeofencingSettingClosure2(
    private val fragment: GeoFencingFragment,
    private val showProgressDialog: Boolean,
    commandFragment: CommandFragment,
    superParam: Boolean,
    tag: String
) : VolleyErrorListener(commandFragment, superParam, tag) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

    }
}
