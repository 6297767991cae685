/*
 * Hosts AccountListFragment as a single-fragment screen titled with the account-list string;
 * callers build its start intent with newIntent.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class AccountListActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return AccountListFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, and the ?. call skips the title when there is no action bar.
        supportActionBar?.setTitle(getString(R.string.v2_account_list))
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, AccountListActivity::class.java)
        }
    }
}
