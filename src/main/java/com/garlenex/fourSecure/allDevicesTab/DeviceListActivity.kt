/*
 * Hosts a single DeviceListFragment and titles the screen with the add-setting string;
 * AllDevicesFragment's add button starts it through newIntent.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

class DeviceListActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment = DeviceListFragment.instance()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 設定toolbar title
        supportActionBar
        title = UIHelper.getResString(R.string.v2_setting_add)
    }

    companion object {
        /**
         * Sets only the target class; no extras are passed.
         */
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, DeviceListActivity::class.java)
        }
    }
}
