/*
 * Data-center listener for a TMST15DetailFragment. On a successful update it reloads the device by
 * the fragment's ID, logs its bind tag, makes setting-block clicks open the spinner and selects
 * that tag in the spinner.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter

class TMST15DetailFragmentOnCreateViewClosure internal constructor(val fragment: TMST15DetailFragment): DataCenter.OnDataCenterUpdatedListener {
    override fun onDataUpdatedSuccessful() {
        fragment.mDeviceBinding = DevicesCenter.getInstace().getDeviceBySID(fragment.mDeviceID)
        // The !! throws if no device matches mDeviceID.
        LogUtils.d("climax.4secure", "[TMST15DetailFragment] Bind_Device_Tag = "+fragment.mDeviceBinding!!.getmBindDeviceTag())

        fragment.mSettingBlock.setOnClickListener{
            fragment.mSpinner.performClick()
        }
        fragment.setDeviceSpinner(fragment.mDeviceBinding!!.getmBindDeviceTag())
    }

    override fun onDataUpdatedSuccessfulForControl() {

    }

    override fun onDataUpdatedFailed() {

    }
}
