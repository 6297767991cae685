/*
 * Hosts the announcement detail screen. newIntent packs an Announcement into the Intent under
 * EXTRA_ANNOUNCEMENT, createFragment supplies the detail fragment, and onCreate titles and
 * installs the toolbar. The fragment reads the announcement back from this activity's Intent, so
 * callers must start it through newIntent.
 */
package com.garlenex.fourSecure.announcementTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class AnnouncementDetailActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment = AnnouncementDetailFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_hd_accouncement)
        setSupportActionBar(toolbar)
    }

    companion object {
        const val EXTRA_ANNOUNCEMENT = "extra_announcement"

        fun newIntent(packageContext: Context, announcement: Announcement): Intent {
            val intent = Intent(packageContext, AnnouncementDetailActivity::class.java)
            // Stored as a Serializable, which the detail fragment casts back to Announcement.
            intent.putExtra(EXTRA_ANNOUNCEMENT, announcement)
            return intent
        }
    }
}
