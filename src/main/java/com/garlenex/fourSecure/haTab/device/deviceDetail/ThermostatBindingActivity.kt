/*
 * Hosts one thermostat binding fragment for the device whose ID arrives in the launching intent.
 * newIntent stores the ID under EXTRA_DEVICE_ID. onCreate reads it back before the base setup and
 * passes it to the fragment, then sets the action bar title and hides the toolbar logo.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class ThermostatBindingActivity : SingleFragmentActivity() {
    private var mDeviceID = ""

    override fun createFragment(): Fragment {
        return ThermostatBindingFragment.newInstance(mDeviceID)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so mDeviceID is already set if createFragment runs during the
        // base onCreate; a missing extra becomes an empty string.
        mDeviceID = intent.getStringExtra(EXTRA_DEVICE_ID) ?: ""
        super.onCreate(savedInstanceState)
        if (supportActionBar != null) {
            supportActionBar!!.setTitle(R.string.v2_hd_automation_device)
        }
        hideToolbarLogo(true)
    }

    companion object {
        var EXTRA_DEVICE_ID = "device_id"

        fun newIntent(packageContext: Context, deviceID: String): Intent {
            val intent = Intent(packageContext,
                    ThermostatBindingActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_ID, deviceID)
            return intent
        }
    }
}
