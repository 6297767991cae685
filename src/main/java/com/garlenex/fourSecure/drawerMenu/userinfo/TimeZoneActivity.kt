/*
 * Hosts the time zone editing screen. The base activity gets its fragment from createFragment, and
 * onCreate titles and installs the toolbar. Callers start the screen through newIntent, which
 * stores the current time zone for TimeZoneFragment to preselect.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class TimeZoneActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return TimeZoneFragment.newInstace()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_hd_timezone)
        setSupportActionBar(toolbar)

    }

    companion object {
        /**
         * TimeZoneFragment reads this key from the host intent to choose the spinner's starting
         * row.
         */
        const val EXTRA_TIME_ZONE = "time_zone"

        fun newIntent(packageContext: Context, timeZone: String): Intent {
            val intent = Intent(packageContext, TimeZoneActivity::class.java)
            intent.putExtra(EXTRA_TIME_ZONE, timeZone)
            return intent
        }
    }
}
