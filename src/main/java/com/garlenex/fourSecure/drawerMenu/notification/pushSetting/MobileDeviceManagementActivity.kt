/*
 * Shows the mobile device management screen. The single-fragment base gets its content from
 * createFragment. onCreate then gives the toolbar its title and installs it as the support action
 * bar.
 */
package com.garlenex.fourSecure.drawerMenu.notification.pushSetting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class MobileDeviceManagementActivity : SingleFragmentActivity() {

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, MobileDeviceManagementActivity::class.java)
        }
    }

    override fun createFragment(): Fragment {
        return MobileDeviceManagementFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lookup only works after super.onCreate has set a layout containing R.id.toolbar; if
        // it is not found, setting the title throws.
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        toolBar.title = resources.getString(R.string.v2_hd_mobile_device_mgt)
        setSupportActionBar(toolBar)
    }
}
