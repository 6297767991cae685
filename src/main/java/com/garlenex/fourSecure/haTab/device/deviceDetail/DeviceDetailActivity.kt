/*
 * Hosts DeviceDetailFragment for one device, whose ID and type arrive as Intent extras built by
 * newIntent. The ID is read before the base onCreate runs and is then used in createFragment.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class DeviceDetailActivity : SingleFragmentActivity() {

    private var mDeviceType = ""
    private var mDeviceID = ""

    override fun createFragment(): Fragment {
        return DeviceDetailFragment.newInstance(mDeviceID)
    }

    /**
     * The extras are read before super.onCreate, so createFragment sees the ID if the base class
     * calls it during onCreate. A missing extra becomes an empty string.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        mDeviceID = intent.getStringExtra(EXTRA_DEVICE_ID) ?: ""
        mDeviceType = intent.getStringExtra(EXTRA_DEVICE_TYPE) ?: ""

        super.onCreate(savedInstanceState)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.v2_hd_automation_device)
        }

        hideToolbarLogo(true)
    }

    companion object {

        /**
         * These keys are shared by newIntent and onCreate. Changing one at runtime changes both
         * sides together.
         */
        var EXTRA_DEVICE_ID = "device_id"
        var EXTRA_DEVICE_TYPE = "device_type"

        fun newIntent(packageContext: Context, deviceID: String, deviceType: String): Intent {
            val i = Intent(packageContext, DeviceDetailActivity::class.java)
            i.putExtra(EXTRA_DEVICE_ID, deviceID)
            i.putExtra(EXTRA_DEVICE_TYPE, deviceType)
            return i
        }
    }

}
