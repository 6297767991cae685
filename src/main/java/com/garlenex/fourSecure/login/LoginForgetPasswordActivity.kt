/*
 * Hosts the forgot-password screen: the base single-fragment activity gets its fragment from
 * createFragment, and onCreate clears mCheckIdle once base setup has run.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class LoginForgetPasswordActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return LoginForgetPasswordFragment.Companion.newInstance()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mCheckIdle = false
    }

    companion object {

        /**
         * Callers launch this screen with the returned explicit intent, which carries no extras.
         */
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, LoginForgetPasswordActivity::class.java)
        }
    }
}
