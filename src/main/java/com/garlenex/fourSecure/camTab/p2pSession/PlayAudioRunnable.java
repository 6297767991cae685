/*
 * Plays a P2P session's audio: run() starts the session's AudioTrack at urgent-audio priority,
 * then loops pulling chunks from the session's ICE audio channel into one reusable buffer and
 * writing them to the track until stop() is called, after which it stops the track. The track is
 * taken from the session in the constructor, so the session must already hold it when this
 * runnable is built. If the track is missing or not initialized, run() only posts a warning toast
 * to the UI thread.
 */
package com.garlenex.fourSecure.camTab.p2pSession;

import android.media.AudioTrack;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;

import tw.com.garlenex.icemedia2.network;

public class PlayAudioRunnable implements Runnable {
    private boolean stop = false;
    private P2PSession mSession;
    private AudioTrack audioTrack;
    /**
     * Reused for every read; each write passes only the length Read returned, so bytes left over
     * from an earlier chunk are never played.
     */
    private byte[] recv_buf = new byte[960];

    /**
     * Lets the thread log line fire once, on the first chunk actually written.
     */
    private boolean mFirstTrackPlayed = false;

    public PlayAudioRunnable(P2PSession session) {
        LogUtils.INSTANCE.d("climax.4secure", "[P2P] PlayAudioRunnable starts");
        network.check_pj_thread("check_play_audio_runnable");
        this.mSession = session;
        audioTrack = session.getAudioTrack();
    }

    public void stop() {
        // Only checked at the top of the loop, so run() finishes the chunk in hand before it stops
        // the track.
        stop = true;
    }

    @Override
    public void run() {
        long recv_len;

        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            try {
                // Raise audio thread priority
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                audioTrack.play();
            } catch (Exception e) {
                Helper.logExecptionStackTrace(e);
                // If play() fails, the read loop never starts and the track is not stopped here.
                return;
            }

            while (!stop) {
                try {
                    recv_len = mSession.getIce_session_audio().Read(recv_buf);
                    // Only positive lengths are written; zero or negative means there is nothing
                    // to play, and the else branch sleeps 20 ms so the loop polls instead of
                    // spinning.
                    if (0 < recv_len) {
                        audioTrack.write(recv_buf, 0, (int) recv_len);
                        if (!mFirstTrackPlayed) {
                            LogUtils.INSTANCE.i("climax.4secure", "[P2P][ZONE " + mSession.mDevice.getDeviceData().getZone() + "] PlayAudioRunnable is running on thread " + Thread.currentThread());
                            mFirstTrackPlayed = true;
                        }
                    } else {
                        // Nothing read yet, wait before retrying
                        Thread.sleep(20);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop goes on; only stop() ends it.
                    Helper.logExecptionStackTrace(e);
                }
            }

            LogUtils.INSTANCE.d("climax.4secure", "[P2P] try to stop audioTrack");
            try {
                audioTrack.stop();
            } catch (Exception e) {
                Helper.logExecptionStackTrace(e);
            }
            LogUtils.INSTANCE.d("climax.4secure", "[P2P] audioTrack stopped successfully");
        } else {
            UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    UIHelper.INSTANCE.showToast(UIHelper.INSTANCE.getResString(R.string.v2_mg_audio_track_init_warning));
                }
            });
        }
    }
}
