/*
 * Hosts the playback setting screen. newIntent builds an Intent carrying the camera id under
 * PLAYBACK_SETTING_EXTRA. createFragment supplies a new PlayBackSettingFragment for
 * SingleFragmentActivity to show. onCreate sets the R.id.toolbar Toolbar as the action bar, with
 * its title.
 */
package com.garlenex.fourSecure.camTab.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class PlayBackSettingActivity : SingleFragmentActivity() {
    companion object {
        val PLAYBACK_SETTING_EXTRA = "PlayBackSettingExtra"
        fun newIntent(packageContext: Context, CamID: String): Intent {
            val intent = Intent(packageContext, PlayBackSettingActivity::class.java)
            intent.putExtra(PLAYBACK_SETTING_EXTRA, CamID)
            return intent
        }
    }


    override fun createFragment(): Fragment {
        return PlayBackSettingFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var tb = findViewById<Toolbar>(R.id.toolbar)
        tb.setTitle(R.string.v2_cm_setting_sdrecording)
        setSupportActionBar(tb)
    }
}
