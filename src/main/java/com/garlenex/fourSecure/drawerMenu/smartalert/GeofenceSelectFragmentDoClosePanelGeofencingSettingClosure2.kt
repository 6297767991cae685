/*
 * Error callback for a geofencing command that ignores Volley failures, so no dialog, toast or
 * retry follows an error.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

class GeofenceSelectFragmentDoClosePanelGeofencingSettingClosure2(

    private val geofenceSelectFragment: GeofenceSelectFragment,
    private val showProgressDialog: Boolean,
    commandFragment: CommandFragment,
    flag: Boolean,
    tag: String

) : VolleyErrorListener(commandFragment, flag, tag)
{

    /**
     * Both the error and the fragment argument go unused.
     */
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
          return
    }

}
