/*
 * Hosts a GeofenceSelectFragment in a single-fragment screen with a toolbar titled for geofencing
 * settings, and defines the two tags that tell enter and exit scene choices apart. createFragment
 * stores the fragment it builds so onActivityResult can forward request code 2 to it; other codes
 * go to the default handling.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class GeofenceSelectActivity : SingleFragmentActivity() {

    /**
     * Reading this before createFragment has run throws UninitializedPropertyAccessException.
     */
    lateinit var mFragmnet: GeofenceSelectFragment

    override fun createFragment(): Fragment {
        mFragmnet = GeofenceSelectFragment.newInstance()
        return mFragmnet
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val tb = findViewById<Toolbar>(R.id.toolbar)
        tb.setTitle(R.string.v2_setting_geofencing)
        setSupportActionBar(tb)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == 2) {
            mFragmnet.onActivityResult(requestCode, resultCode, data)
        } else {

            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {

        const val TAG_GEOFENCESELECT_ENTER = "geo_fence_fragment_enter"
        const val TAG_GEOFENCESELECT_EXIT = "geo_fence_fragment_exit"

        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, GeofenceSelectActivity::class.java)
        }
    }


}
