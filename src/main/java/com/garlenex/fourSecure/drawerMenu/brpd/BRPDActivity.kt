/*
 * Screen that hosts a single BRPDFragment, titles the action bar from a string resource and hides
 * the toolbar logo. newIntent builds the explicit intent other screens use to open it.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class BRPDActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment = BRPDFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title is set only when the activity has an action bar.
        supportActionBar?.setTitle(R.string.v2_de_type_brpd)
        hideToolbarLogo(true)
    }

    companion object {

        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, BRPDActivity::class.java)
        }
    }
}
