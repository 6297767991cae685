package com.garlenex.fourSecure.scanLocalDevices

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Looks for the panel on the local network, for when the server cannot be reached.
 */
class LanScanActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return LanScanFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Opened from the login screen or without a server session
        mCheckIdle = false
        mToolbar.title = getString(R.string.v2_lan_scan)
    }

    companion object {

        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, LanScanActivity::class.java)
        }
    }
}
