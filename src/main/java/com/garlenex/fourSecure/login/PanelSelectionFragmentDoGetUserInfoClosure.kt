/*
 * Handles the user-info response. On success it reads the data object into a new
 * GlobalInfo.sUserInfo and keeps the avatar URL on the owner. It then asks the fragment to refresh
 * its user views with that URL.
 */
package com.garlenex.fourSecure.login

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo

import org.json.JSONObject

internal class PanelSelectionFragmentDoGetUserInfoClosure(private val owner: PanelSelectionFragment, private val showProgressDialog: Boolean,
                                        fragment: CommandFragment?, alertUserWhenCommandFailed: Boolean) : VolleyResponseListener(fragment, alertUserWhenCommandFailed) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            // The data fields id, dealer_id, mail_address, mobile_phone, first_name, last_name and
            // avatar are required, and getJSONObject or getString throws JSONException if any is
            // absent. Only date_format falls back, to 0.
            val dataJsonObject = responseJsonObject.getJSONObject("data")
            val dataFormat = dataJsonObject.optInt("date_format", 0)
            // The display name joins first and last name with one space: "Ana" and "Lee" give "Ana
            // Lee".
            GlobalInfo.sUserInfo = UserInfo(dataJsonObject.getString("id"), dataJsonObject.getString("dealer_id"),
                    dataJsonObject.getString("mail_address"),
                    dataJsonObject.getString("mobile_phone"),
                    dataJsonObject.getString("first_name") + " " + dataJsonObject.getString("last_name"),
                    dataFormat)
            owner.mAvatarURL = dataJsonObject.getString("avatar")

            (referencedFragment as PanelSelectionFragment).updateUserInfoViews(owner.mAvatarURL)
        }
    }

}
