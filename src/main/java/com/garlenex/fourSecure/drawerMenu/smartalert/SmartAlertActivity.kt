/*
 * Hosts the smart-alert screen. createFragment gives the SingleFragmentActivity base a new
 * SmartAlertFragment, and onCreate titles the toolbar and makes it the action bar.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class SmartAlertActivity : SingleFragmentActivity() {
    companion object {
        /**
         * Equals GeofenceSelectFragment's simple class name.
         */
        val TAG_GEOFENCE_SELECT_FRAGMENT: String = GeofenceSelectFragment::class.java.simpleName

        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, SmartAlertActivity::class.java)
        }
    }

    override fun createFragment(): Fragment {
        return SmartAlertFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The toolbar lookup runs after super.onCreate, so the layout with R.id.toolbar must
        // already be set there.
        findViewById<Toolbar>(R.id.toolbar).also {
            it.setTitle(R.string.v2_hd_smart_alert)
            setSupportActionBar(it)
        }
    }

}
