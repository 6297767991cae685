/*
 * Builds the timer that spins the refresh button: each scheduled tick plays a rotate animation on
 * mRefreshButton and stops it after 3000 ms, while timeout does nothing.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.os.Handler
import com.garlenex.fourSecure.helpers.UIHelper

internal class DeviceListFragmentMRefreshAnimationTimerClosure2(private val fragment: DeviceListFragment) : () -> DeviceListFragment.TimerManager {

    override fun invoke(): DeviceListFragment.TimerManager {
        // Uses the timer's default timeout
        return DeviceListFragment.TimerManager().also { timer ->
            object : DeviceListFragment.TimerManager.OnTimerManagerListener {
                override fun onSchedule() {
                    // A detached fragment has no activity, so that tick is skipped.
                    fragment.activity?.runOnUiThread {
                        val animation = UIHelper.getRotateAnimation()
                        fragment.mRefreshButton.startAnimation(animation)

                        // Created inside runOnUiThread, this Handler posts back to the main
                        // thread's looper.
                        Handler().postDelayed({
                            UIHelper.stopAnimation(fragment.mRefreshButton)
                        }, 3000L)
                    }
                }

                override fun onTimeout() {
                }
            }.also {
                timer.setOnTimerManagerListener(it)
            }
        }
    }
}
