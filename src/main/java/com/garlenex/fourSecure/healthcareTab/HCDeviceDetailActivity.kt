/*
 * Opens the healthcare detail screen for one device, identified by the area and zone strings that
 * newIntent stores as intent extras. onCreate reads both extras before it calls super.onCreate, so
 * the fields already hold the intent values while the base class sets up the fragment from
 * createFragment. It then sets the action bar title from the device found by area and zone.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter

class HCDeviceDetailActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return HCDeviceDetailFragment.newInstance(mDeviceArea, mDeviceZone)
    }

    private var mDeviceArea : String = ""
    private var mDeviceZone : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra becomes "", so the device lookup and the fragment both receive empty
        // strings and never null.
        this.mDeviceArea = intent.getStringExtra(EXTRA_DEVICE_AREA) ?: ""
        this.mDeviceZone = intent.getStringExtra(EXTRA_DEVICE_ZONE) ?: ""

        super.onCreate(savedInstanceState)

        if (supportActionBar != null) {
            val device = DevicesCenter.getInstace().getDeviceByAreaZone(mDeviceArea, mDeviceZone)

            if (device != null) {
                val deviceName = device.name

                // This is true for a null name as well as an empty one: null?.isEmpty() gives
                // null, and null != false is true. In either case the title falls back to the
                // readable type name.
                if (deviceName?.isEmpty() != false) {
                    val deviceType = device.type
                    supportActionBar!!.title = UIHelper.mapTypeToReadableTypeNameByType(deviceType)
                } else {
                    supportActionBar!!.title = deviceName
                }

            } else {
                // If no device matches the area and zone, a generic healthcare title is shown.
                supportActionBar!!.setTitle(R.string.v2_hd_healthcare)
            }
        }
    }

    companion object {
        /**
         * newIntent writes these keys and onCreate reads them back, so both sides must use the
         * same value.
         */
        var EXTRA_DEVICE_AREA : String = "device_araa"
        var EXTRA_DEVICE_ZONE : String = "device_zone"

        fun newIntent(packageContext: Context, deviceArea : String, deviceZone : String) : Intent {
            val intent = Intent(packageContext, HCDeviceDetailActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_AREA, deviceArea)
            intent.putExtra(EXTRA_DEVICE_ZONE, deviceZone)
            return intent
        }

    }

}
