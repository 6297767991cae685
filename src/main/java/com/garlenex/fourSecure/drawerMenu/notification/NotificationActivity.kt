/*
 * Hosts one notification screen whose fragment depends on GlobalInfo.sXML_Version, then installs
 * the toolbar as the action bar with the notification title.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class NotificationActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        // Version 6 selects the door fragment; every other value selects the 4Secure fragment.
        return if (GlobalInfo.sXML_Version == 6) {
            NotificationFragment4Door.newInstance()
        } else {
            NotificationFragment4Secure.newInstance()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the view is missing or is not a Toolbar, this cast throws.
        val tb = findViewById<View>(R.id.toolbar) as Toolbar
        tb.setTitle(R.string.v2_hd_notification)
        setSupportActionBar(tb)
    }

    companion object {
        fun newIntent(packageContext: Context) : Intent {
            return Intent(packageContext, NotificationActivity::class.java)
        }
    }
}
