/*
 * Hosts the push notification settings screen as a single fragment inside SingleFragmentActivity,
 * with createFragment supplying that fragment. onCreate then gives the toolbar its title and sets
 * it as the support action bar.
 */
package com.garlenex.fourSecure.drawerMenu.notification.pushSetting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class PushSettingActivity: SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return PushSettingFragment.newInstance()
    }

    companion object {
        /**
         * Builds an explicit intent that other screens use to open this activity.
         */
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, PushSettingActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lookup comes after super.onCreate, which runs before this view is searched.
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        toolBar.title = resources.getString(R.string.v2_push_setting)
        setSupportActionBar(toolBar)
    }

}
