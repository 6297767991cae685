/*
 * Handles a successful panel-provision response. When the server check passes, it stores the
 * feature combination parsed from the reply in GlobalInfo. It then starts MainActivity for login
 * with the given version through the owning fragment. A failed check changes no state and launches
 * nothing.
 */
package com.garlenex.fourSecure.login

import android.content.Intent

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.FeaturePlan

import org.json.JSONObject

internal class PanelSelectionFragmentDoGetPanelProvisionClosure(private val owner: PanelSelectionFragment,
                                              private val version: String,
                                              private val showProgressDialog: Boolean,
                                              fragment: CommandFragment?, alertUserWhenCommandFailed: Boolean) : VolleyResponseListener(fragment, alertUserWhenCommandFailed) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val sperl = referencedFragment as PanelSelectionFragment

        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            // The feature combination is stored before the activity is launched.
            GlobalInfo.sFeatureCombination = FeaturePlan.getFeatureCombination(responseJsonObject)

            val intent = MainActivity.newIntentForLogin(owner.context, version)
            // CLEAR_TASK with NEW_TASK makes MainActivity the root of a fresh task and removes the
            // activities already in it, so back cannot return to this screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            owner.startNewActivity(true, intent)
        }
    }
}
