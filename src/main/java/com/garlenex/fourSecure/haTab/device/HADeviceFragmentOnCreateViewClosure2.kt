/*
 * Lets a caller register for data-center updates without reacting: success, control success and
 * failure each return at once, changing no state.
 */
package com.garlenex.fourSecure.haTab.device

import com.garlenex.fourSecure.models.DataCenter

/**
 * [DataCenter.OnDataCenterUpdatedListener] used by [HADeviceFragment]; all callbacks do nothing
 */
class HADeviceFragmentOnCreateViewClosure2 internal constructor() : DataCenter.OnDataCenterUpdatedListener {

    override fun onDataUpdatedSuccessful() {}

    override fun onDataUpdatedSuccessfulForControl() {}

    override fun onDataUpdatedFailed() {}
}
