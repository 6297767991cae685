/*
 * Reacts to a successful data-center update by reloading the fragment's SCS device through its ID,
 * logging its bound device tag, making the setting block open the spinner, and selecting the
 * spinner entry for that tag. Control updates and failures are ignored.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter

class SCSDetailFragmentOnCreateViewClosure internal constructor(private val fragment: SCSDetailFragment) : DataCenter.OnDataCenterUpdatedListener {

    override fun onDataUpdatedSuccessful() {
        fragment.mDeviceSCS = DevicesCenter.getInstace().getDeviceBySID(fragment.mDeviceID)

        LogUtils.d("sample.app", "[SCSDetailFragment] SCS Bind_Device_Tag = " + fragment.mDeviceSCS!!.getmBindDeviceTag())
        fragment.mSettingBlock.setOnClickListener { fragment.mSpinner.performClick() }

        fragment.setDeviceSpinner(fragment.mDeviceSCS!!.getmBindDeviceTag())
    }

    override fun onDataUpdatedSuccessfulForControl() {
        // Ignore
    }

    override fun onDataUpdatedFailed() {
        // Ignore
    }
}
