package com.garlenex.fourSecure.register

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
        val isPass = CommandFragment.checkCommandResponseAndShowServerErrorToast(response)
        if (isPass) {
            LogUtils.d("climax.4secure", "[Register]new user register succeeded")
            
            UIHelper.replaceFragmentWithAnimationNext(registerFragment.activity as SingleFragmentActivity, RegisterUserFragmentFinished.newInstance())
            
        }        
    }
}
