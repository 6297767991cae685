/*
 * Completes registration like the plain success listener but passes the credentials forward. After
 * a passing response it builds a RegisterUserFragmentFinished whose arguments carry the typed
 * username and password, then swaps it in through the hosting SingleFragmentActivity.
 */
package com.garlenex.fourSecure.register

import android.os.Bundle
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONObject

class DoRegisterIpcamSuccessListener(private val registerFragment: RegisterUserFragment2,
                                     private val showProgressDialog: Boolean,
                                     commandFragment: CommandFragment,
                                     checkResponse: Boolean) : VolleyResponseListener(commandFragment, checkResponse) {
    override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {
        // A rejected response leaves the user on the form with no fragment replaced.
        val isPass = CommandFragment.checkCommandResponseAndShowServerErrorToast(response)
        if (isPass) {
            LogUtils.d("climax.4secure", "[Register]new user register succeeded")
            
            val registerUserFragmentFinished = RegisterUserFragmentFinished.newInstance()
            // Both values are read from the edit texts when the reply arrives and stored under the
            // keys "username" and "password" in the new fragment's arguments Bundle.
            registerUserFragmentFinished.arguments = Bundle().apply {
                putString("username", registerFragment.mUsernameEditText.text.toString())
                putString("password", registerFragment.mPasswordEditText.text.toString())
            }
            UIHelper.replaceFragmentWithAnimationNext(registerFragment.activity as SingleFragmentActivity, registerUserFragmentFinished)
            
        }        
    }
}
