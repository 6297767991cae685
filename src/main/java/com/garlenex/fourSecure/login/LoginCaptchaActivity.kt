/*
 * Hosts LoginCaptchaFragment with idle checking off, as LoginActivity does. newIntent stores the
 * entry under "captcha_entry" and the user id under "user_id". Unlike LoginActivity, it sets no
 * task flags, so this screen opens on top of the caller.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import java.io.Serializable

import com.garlenex.fourSecure.SingleFragmentActivity

class LoginCaptchaActivity : SingleFragmentActivity() {
    /**
     * Tells the fragment which flow opened the captcha. Being Serializable lets it travel as an
     * intent extra.
     */
    enum class CaptchaEntry : Serializable {
        LOGIN, ADD_LINKED_PANEL, ADD_LINKED_USER
    }

    override fun createFragment(): Fragment {
        return LoginCaptchaFragment.newInstance()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mCheckIdle = false
    }

    companion object {

        fun newIntent(packageContext: Context?, entry: CaptchaEntry, userId: String): Intent {
            return Intent(packageContext, LoginCaptchaActivity::class.java)
                    .putExtra("captcha_entry", entry)
                    .putExtra("user_id", userId)
        }
    }
}
