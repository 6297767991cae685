/*
 * Refreshes the fragment's area display from learned data whenever the data center reports a
 * successful update; control updates and failures are ignored.
 */
package com.garlenex.fourSecure

import com.garlenex.fourSecure.models.DataCenter

class SecomZ1ModeChangeFragmentPanelStatusListenerOnDataUpdatedSuccessfulClosure(private val fragment: SecomZ1ModeChangeFragment) :
    DataCenter.OnDataCenterUpdatedListener {

    override fun onDataUpdatedSuccessful() {
        fragment.updateAreaUIByLearned()
    }

    override fun onDataUpdatedSuccessfulForControl() {}

    override fun onDataUpdatedFailed() {}
}
