/*
 * On a successful panel provision reply, it stores the feature combination parsed from the reply
 * in GlobalInfo. It then opens MainActivity for login with the version this listener was built
 * with.
 */
package com.garlenex.fourSecure.login

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.FeaturePlan

import org.json.JSONObject

internal class PanelProvisionResponseListener(private val outer: LoginFragment, private val version: String, private val showProgressDialog: Boolean, fragment: CommandFragment, superShowProgressDialog: Boolean) : VolleyResponseListener(fragment, superShowProgressDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // The cast assumes the listener was built for a LoginFragment; any other CommandFragment
        // raises ClassCastException.
        val loginFragment = referencedFragment as LoginFragment
        val isSucceed = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        if (isSucceed) {
            // The global is written before the new activity is launched.
            GlobalInfo.sFeatureCombination = FeaturePlan.getFeatureCombination(responseJsonObject)
            loginFragment.startNewActivity(true, MainActivity.newIntentForLogin(loginFragment.context, version))
        } // Success
    }
}
