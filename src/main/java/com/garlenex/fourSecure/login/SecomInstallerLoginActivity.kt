/*
 * Screen that hosts a single login fragment through SingleFragmentActivity and hides the toolbar
 * once created. newIntent only names this class and carries no extras, so callers add any flags or
 * data themselves.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class SecomInstallerLoginActivity: SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return SecomInstallerLoginFragment.instance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideToolbar(true)
    }

    companion object {

        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, SecomInstallerLoginActivity::class.java)
        }
    }
}
