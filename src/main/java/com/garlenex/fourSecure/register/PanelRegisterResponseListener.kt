/*
 * On a successful registration response, moves the user to the finished screen, carrying the
 * credentials they typed. CommandFragment.checkCommandResponseAndShowServerErrorToast judges the
 * JSON, and when it returns false nothing more happens here. The username and password are read
 * from the fragment's fields at response time, put in a Bundle under "username" and "password",
 * and the activity's fragment is replaced by the finished fragment.
 */
package com.garlenex.fourSecure.register

import android.os.Bundle
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONObject

class PanelRegisterResponseListener(private val fragment: RegisterUserFragment2, private val showProgressDialog: Boolean, commandFragment: CommandFragment, isSilent : Boolean) :
    VolleyResponseListener(commandFragment, isSilent) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val registerSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        if (registerSuccess) {
            LogUtils.d("climax.4secure", "[Register]new user register succeeded")

            val registerUserFragmentFinished = RegisterUserFragmentFinished.newInstance()
            var bundle = Bundle()
            bundle.putString("username", fragment.mUsernameEditText.text.toString())
            bundle.putString("password", fragment.mPasswordEditText.text.toString())
            registerUserFragmentFinished.arguments = bundle
            // The cast requires the hosting activity to be a SingleFragmentActivity; any other
            // host throws a ClassCastException here.
            val activity = fragment.activity as SingleFragmentActivity
            UIHelper.replaceFragmentWithAnimationNext(activity, registerUserFragmentFinished)
        }
    }
}
