/*
 * Handles the server's reply to a geofencing command on a GeofenceSelectFragment. Once the
 * response passes the server check, it reads the fragment's deny type. It then either shows an OK
 * dialog with the matching message or asks for permission.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

class GeofenceSelectFragmentDoClosePanelGeofencingSettingClosure (

    private val geofenceSelectFragment : GeofenceSelectFragment,
    private val showProgressDialog : Boolean,
    commandFragment: CommandFragment,
    flag: Boolean

        ): VolleyResponseListener(commandFragment, flag)
    {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // When the check returns false nothing below runs, so a failed command never opens a
        // dialog or a permission request.
        if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject))
        {
             return
        }

        // The cast throws ClassCastException for any other CommandFragment; the deny type comes
        // from this cast fragment, while the dialogs use the one given to the constructor.
        val geofenceSelectFragment = referencedFragment as GeofenceSelectFragment

        when (geofenceSelectFragment.mDenyType) {

            GeofenceSelectFragment.DenyType.IsNotPanelReady -> this.geofenceSelectFragment.showOKCanceltDialog(

                this.geofenceSelectFragment.getContext(),
                R.string.v2_mg_setup_geofencing,
                R.string.v2_ok
            )

            GeofenceSelectFragment.DenyType.IsNotRememberMe -> this.geofenceSelectFragment.showOKCanceltDialog(

                 this.geofenceSelectFragment.getContext(),
                R.string.v2_mg_geo_enable_remember_me_automatically,
                R.string.v2_ok
            )

            // This branch uses requireContext(), which throws IllegalStateException when the
            // fragment has no context.
            GeofenceSelectFragment.DenyType.IsNotPermisson -> this.geofenceSelectFragment.showOKCanceltDialog(

                this.geofenceSelectFragment.requireContext(),
                R.string.v2_mg_geo_loc_permission,
                R.string.v2_ok
            )

            // This branch asks for permission without a dialog; any other deny type falls to the
            // empty else and changes nothing.
            GeofenceSelectFragment.DenyType.IsNoNeedtoExplainPermission -> this.geofenceSelectFragment.askPermission()

            else -> {}
        }

    }
}
