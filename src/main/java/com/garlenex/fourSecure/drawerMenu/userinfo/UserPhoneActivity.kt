/*
 * Hosts UserPhoneFragment under a toolbar titled for the mobile phone setting. newIntent starts it
 * without extras, and Back simply finishes the activity.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class UserPhoneActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return UserPhoneFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val tb = findViewById<Toolbar>(R.id.toolbar)
        tb.setTitle(R.string.v2_account_mobile_phone)
        setSupportActionBar(tb)

    }

    /**
     * Calls finish directly instead of super, so the default back handling is bypassed.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {

        /**
         * Takes only a context; unlike TimeZoneActivity, no current value is passed to the screen.
         */
        fun newIntent(packageContext: Context): Intent {
            val intent = Intent(packageContext, UserPhoneActivity::class.java)

            return intent
        }

    }


}
