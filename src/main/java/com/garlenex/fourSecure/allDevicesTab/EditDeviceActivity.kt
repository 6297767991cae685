/*
 * Activity that hosts a single EditDeviceFragment and is titled "Device Info"; callers build its
 * launch intent with newIntent, which stores the device-info list and the entry-point type under
 * the two companion keys.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity

class EditDeviceActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return EditDeviceFragment.instance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        setTitle("Device Info")
    }

    companion object {
        var EXTRA_KEY_DEVICE_INFOS = "device_infos"
            private set
        var EXTRA_KEY_ENTRY_POINT = "entry_point"
            private set

        fun newIntent(packageContext: Context, deviceInfos: ArrayList<EditDeviceFragment.DeviceInfo>, entryPointType: EditDeviceFragment.EntryPointType): Intent {
            val intent = Intent(packageContext, EditDeviceActivity::class.java)
            // The ArrayList goes in through the Serializable overload, so every DeviceInfo must be
            // serializable when the intent is written.
            intent.putExtra(EXTRA_KEY_DEVICE_INFOS, deviceInfos)
            intent.putExtra(EXTRA_KEY_ENTRY_POINT, entryPointType)
            return intent
        }
    }
}
