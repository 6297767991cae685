/*
 * Advances registration once the server accepts the entered user ID. When the response passes
 * CommandFragment's check, the typed username is stored on mRegisterUser and the form slides from
 * page one to page two, with the step indicator and mPagePosition updated to match.
 */
package com.garlenex.fourSecure.register

import android.view.View
import android.view.animation.AnimationUtils

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils

import org.json.JSONObject

class DoCheckUserIdSuccessListener(private val registerFragment: RegisterUserFragment2,
                                   private val showProgressDialog: Boolean,
                                   commandFragment: CommandFragment,
                                   checkResponse: Boolean) : VolleyResponseListener(commandFragment, checkResponse) {
    override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {
        // A false result ends the method, so the user stays on page one.
        val isPass = CommandFragment.checkCommandResponseAndShowServerErrorToast(response)
        if (isPass) {
            LogUtils.d("climax.4secure", "[Register] Check User ID succeeded")
            // mRegisterUser must be non-null here or the !! throws, and the saved ID is the edit
            // text's content when the reply arrives, not when the request was sent.
            registerFragment.mRegisterUser!!.mUserID = (registerFragment.mUsernameEditText.text.toString())

            val anim_left_out = AnimationUtils.loadAnimation(registerFragment.context, R.anim.exit_to_left)
            val anim_right_in = AnimationUtils.loadAnimation(registerFragment.context, R.anim.enter_from_right)
            registerFragment.mPageOneBlock.startAnimation(anim_left_out)
            registerFragment.mPageTwoBlock.startAnimation(anim_right_in)
            // Visibility is switched right after the animations start, so page one leaves and page
            // two shows while they play.
            registerFragment.mPageOneBlock.visibility = View.GONE
            registerFragment.mPageTwoBlock.visibility = View.VISIBLE
            registerFragment.mStepdot3.setImageResource(R.drawable.icon_step_1)
            registerFragment.mPagePosition = registerFragment.TAG_PAGETWO
        }
    }
}
