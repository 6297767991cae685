/*
 * Builds the polling timer with fragment.UPDATE_TIMEOUT_IN_MS as its timeout: each tick fetches
 * the learning device list on the UI thread, and on timeout both fragment timers stop before the
 * timeout dialog shows.
 */
package com.garlenex.fourSecure.allDevicesTab

internal class DeviceListFragmentMUpdateTimerClosure2(private val fragment: DeviceListFragment) : () -> DeviceListFragment.TimerManager {

    override fun invoke(): DeviceListFragment.TimerManager {
        return DeviceListFragment.TimerManager(fragment.UPDATE_TIMEOUT_IN_MS).also { timer ->
            object : DeviceListFragment.TimerManager.OnTimerManagerListener {
                // Read and cleared on the UI thread, so only the first tick passes true to
                // getLearningDeviceList.
                var mIsFirstTime = true

                override fun onSchedule() {
                    fragment.activity?.runOnUiThread {
                        fragment.getLearningDeviceList(mIsFirstTime)
                        if (mIsFirstTime) {
                            mIsFirstTime = false
                        }
                    }
                }

                override fun onTimeout() {
                    val activity = fragment.activity
                    // If the fragment is detached, no timer is stopped and no dialog is shown.
                    if (activity != null) {
                        fragment.mRefreshAnimationTimer.stop()
                        fragment.mUpdateTimer.stop()
                        activity.runOnUiThread {
                            fragment.mTimeoutDialog.show()
                        }
                    }
                }
            }.also {
                timer.setOnTimerManagerListener(it)
            }
        }
    }
}
