/*
 * Periodic timer task that adds one check period to the fragment's playback session time and marks
 * the video ended once the session limit is reached.
 */
package com.garlenex.fourSecure.camTab

import android.os.Looper

import java.util.TimerTask

class PlayBackDetailFragmentRecordedVideoControlResponseListenerOnResponseExecuteClosure(private val fragment: PlayBackDetailFragment) : TimerTask()
{
    override fun run() {
        // The timer runs on its own thread, which has no Looper unless one is prepared here.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }

        fragment.mTotalSessionTimeSecs += fragment.SEC_PERIODIC_CHECK_PERIOD.toInt()

        // check if time exceeded
        fragment.mIsVideoEnd = false
        // With a period of 5 and a limit of 60, for example, the twelfth run reaches 60 and ends
        // the video.
        if (fragment.mTotalSessionTimeSecs >= fragment.SEC_MAX_SESSION_TIMEOUT)
        {
            fragment.mIsVideoEnd = true
            fragment.showVideoDone()
        }
    }
}
