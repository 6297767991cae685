/*
 * Hosts GeoFencingFragment as the only content of its screen. onCreate, after the base setup,
 * titles the toolbar with the geofencing string and installs it as the action bar, and newIntent
 * gives callers a plain Intent to open it.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * A simple [SingleFragmentActivity] subclass.
 */
class GeoFencingActivity : SingleFragmentActivity() {
    /**
     * Each call returns a fresh fragment with no arguments.
     */
    override fun createFragment(): Fragment = GeoFencingFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The toolbar is looked up only after super.onCreate, so it must already exist in the
        // layout by then.
        val tb = findViewById<Toolbar>(R.id.toolbar) as Toolbar
        tb.setTitle(R.string.v2_setting_geofencing)
        setSupportActionBar(tb)
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, GeoFencingActivity::class.java)
        }
    }
}
