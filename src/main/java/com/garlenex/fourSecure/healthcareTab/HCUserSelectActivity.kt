/*
 * Hosts an HCUserSelectFragment for one device, which it finds by its area and zone. newIntent
 * packs the current user index, area and zone as extras. onCreate reads them back into fields
 * before the host setup runs, because createFragment builds the fragment from those fields. It
 * then titles the action bar from the matching medical record.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.MedicalsCenter

class HCUserSelectActivity : SingleFragmentActivity() {
    private var mCurrentUser: Int = 0
    private var mDeviceArea: String = ""
    private var mDeviceZone: String = ""

    override fun createFragment(): Fragment = HCUserSelectFragment.newInstance(mCurrentUser, mDeviceArea, mDeviceZone)

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing user extra becomes 0, and missing area or zone strings become empty strings
        // rather than null.
        mCurrentUser = intent.getIntExtra(EXTRA_CURRENT_USER, 0)
        mDeviceArea = intent.getStringExtra(EXTRA_AREA) ?: ""
        mDeviceZone = intent.getStringExtra(EXTRA_ZONE) ?: ""


        super.onCreate(savedInstanceState)


        if (supportActionBar != null) {
            // If no record matches the area and zone, the title is left as the host set it.
            val medical = MedicalsCenter.getInstace().getMedicalByAreaZone(mDeviceArea, mDeviceZone)
            if (medical != null) {
                val name = medical.name
                // A null or empty name falls back to a readable name made from the record's type.
                if (name != null && name.isNotEmpty()) {
                    supportActionBar!!.title = name
                } else {
                    val type = medical.type
                    supportActionBar!!.title = UIHelper.mapTypeToReadableTypeNameByType(type)
                }
            }
        }
    }

    companion object {

        var EXTRA_CURRENT_USER = "current_user"
        var EXTRA_AREA = "device_area"
        var EXTRA_ZONE = "device_zone"
        /**
         * The caller must pass the keys used here, which onCreate reads back.
         */
        fun newIntent(packageContext: Context, current_user: Int, device_area: String, device_zone: String): Intent {
            val intent = Intent(packageContext, HCUserSelectActivity::class.java)
            intent.putExtra(EXTRA_CURRENT_USER, current_user)
            intent.putExtra(EXTRA_AREA, device_area)
            intent.putExtra(EXTRA_ZONE, device_zone)
            return intent
        }
    }
}
