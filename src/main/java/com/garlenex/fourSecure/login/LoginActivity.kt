/*
 * Hosts LoginFragment and turns idle checking off after super.onCreate. newIntent adds NEW_TASK
 * together with CLEAR_TASK, so the login screen starts in a fresh task and back cannot return to
 * the screens that were open before.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class LoginActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return LoginFragment.newInstance()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigned after super.onCreate, so this value is the one in effect once creation
        // finishes.
        mCheckIdle = false
    }

    companion object {

        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
    }
}
