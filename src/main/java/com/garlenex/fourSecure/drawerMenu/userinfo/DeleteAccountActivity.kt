/*
 * Single-fragment activity hosting DeleteAccountFragment, with newIntent giving callers an
 * explicit intent to open it.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class DeleteAccountActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return DeleteAccountFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title comes from the v2_delete string, and nothing is set when there is no action
        // bar.
        supportActionBar?.setTitle(getString(R.string.v2_delete))
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, DeleteAccountActivity::class.java)
        }
    }
}
