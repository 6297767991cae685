/*
 * Hosts the premium service screen in a single-fragment activity. It takes the fragment from the
 * current flavor and sets the toolbar up as the action bar with the premium title.
 */
package com.garlenex.fourSecure.drawerMenu.service.premium

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.flavor.FlavorFactory

/**
 * A simple [SingleFragmentActivity] subclass.
 */
class ServicePremiumActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return FlavorFactory.getFlavorInstance().servicePremiumFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Relies on super.onCreate having set a layout that contains R.id.toolbar; otherwise tb is
        // null and the title assignment throws. The title is set before setSupportActionBar.
        val tb = findViewById<Toolbar>(R.id.toolbar)
        tb.title = resources.getString(R.string.v2_service_level_premium)
        setSupportActionBar(tb)
    }

    companion object {

        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, ServicePremiumActivity::class.java)
        }
    }
}
