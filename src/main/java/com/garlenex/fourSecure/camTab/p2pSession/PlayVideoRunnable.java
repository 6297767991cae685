/*
 * Decodes a P2P session's video with the session's MediaCodec in asynchronous mode. The
 * constructor installs callbacks: each free input buffer is filled by one Read from the session's
 * ICE video channel and queued with a flag chosen from the reported NAL type, and each decoded
 * output buffer is released for rendering, which also marks the session alive. run() only raises
 * thread priority and starts the codec, so it relies on the constructor having installed the
 * callbacks first. Stop() sets a flag the callbacks check, then resets and releases the codec, so
 * this object cannot be started again afterward.
 */
package com.garlenex.fourSecure.camTab.p2pSession;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.nio.ByteBuffer;

import tw.com.garlenex.icemedia2.network;

public class PlayVideoRunnable implements Runnable {
    public static final int P2P_STATE_NONE = 0;
    public static final int P2P_STATE_CONFIG = 1;
    public static final int P2P_STATE_KEYFRAME = 2;

    private boolean mStop = false;
    private boolean mVideoProcessSuccess = false;

    /**
     * Receives one encoded chunk per Read; its bytes are copied into the codec's input buffer, so
     * the array can be reused at the next callback.
     */
    private byte[] mReadBuf = new byte[614400];

    /**
     * Single-element arrays act as out-parameters for Read: the call returns the length, and the
     * callback then reads the NAL type from element 0.
     */
    private long[] mTimestamp = new long[1];
    private int[] mNalType = new int[1];
    private int[] mInComplete = new int[1];

    private P2PSession mSession = null;
    private IPCamDevice mDevice;

    private MediaExtractor mediaExtractor = new MediaExtractor();
    private int p2pState = P2P_STATE_NONE;

    private MediaCodec mMediaCodec;

    public PlayVideoRunnable(P2PSession s, IPCamDevice device) {
        network.check_pj_thread("check_play_video_runnable");
        this.mSession = s;
        this.mDevice = device;

        mMediaCodec = mSession.getCodec();

        // Setting a callback puts the codec in asynchronous mode and the codec calls these methods
        // on its own thread, which is why the flags they share with Stop() go through synchronized
        // accessors.
        mMediaCodec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                // Once stopped, the buffer is neither filled nor queued, because Stop() is
                // resetting and releasing the codec.
                if (!isStop()) {
                    try {
                        // Get the next input buffer
                        ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(index);

                        // Read video data into the buffer
                        long length = mSession.getIce_session_video().Read(mReadBuf, mTimestamp, mNalType, mInComplete);

                        // A non-positive length still queues the index, empty, so the buffer goes
                        // back to the codec and is offered again instead of staying with the app.
                        if (length > 0) {
                            // Successful read of video data to buffer, queue to MediaCodec
                            inputBuffer.put(mReadBuf, 0, (int) length);
                            // Types 1 and 2 are queued as codec configuration, 3 as a key frame,
                            // any other value as an ordinary frame; presentation time is always 0.
                            switch (mNalType[0]) {
                                case 1:
                                case 2:// codec config data
                                    mMediaCodec.queueInputBuffer(index, 0, (int) length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                                    break;
                                case 3:// key frame
                                    mMediaCodec.queueInputBuffer(index, 0, (int) length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                                    break;
                                default:
                                    mMediaCodec.queueInputBuffer(index, 0, (int) length, 0, 0);
                                    break;
                            }
                        } else {
                            // Give an empty buffer to MediaCodec
                            mMediaCodec.queueInputBuffer(index, 0, 0, 0, 0);
                        }
                    } catch (Exception e) {
                        Helper.logExecptionStackTrace(e);
                    }
                } else {
                    LogUtils.INSTANCE.v("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [MediaCodec] PlayVideoRunnable:" + PlayVideoRunnable.this + " onInputBufferAvailable stopped");
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
                if (!isStop()) {
                    try {
                        mMediaCodec.getOutputBuffer(i);
                        // Each decoded frame marks the session alive.
                        mSession.setIsAlive(true);

                        // Releasing with true renders the frame to the codec's output surface as
                        // the buffer is returned; without a release the codec would run out of
                        // output buffers.
                        mMediaCodec.releaseOutputBuffer(i, true);

                        // Runs once after start and once again after each error clears the flag,
                        // so only the first frame logs.
                        if (!isVideoProcessSuccess()) {
                            setVideoProcessSuccess(true);
                            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] PlayVideoRunnable onOutputBufferAvailable on thread " + Thread.currentThread());
                            LogUtils.INSTANCE.i("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [MediaCodec] PlayVideoRunnable:" + PlayVideoRunnable.this + " onOutputBufferAvailable: Video first frame");
                        }
                    } catch (Exception e) {
                        Helper.logExecptionStackTrace(e);
                    }
                } else {
                    LogUtils.INSTANCE.v("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [MediaCodec] PlayVideoRunnable:" + PlayVideoRunnable.this + " onOutputBufferAvailable stopped");
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [MediaCodec] PlayVideoRunnable:" + PlayVideoRunnable.this + " onOutputFormatChanged: " + mediaFormat.toString());
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                Helper.logExecptionStackTrace(e);

                LogUtils.INSTANCE.e("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [MediaCodec] PlayVideoRunnable: " + PlayVideoRunnable.this + " onError: " + e.getDiagnosticInfo() + " isRecoverable = " + e.isRecoverable() + " isTransient = " + e.isTransient() + ", error code = " + e.getDiagnosticInfo());
                if (!isStop()) {
                    LogUtils.INSTANCE.e("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  [MediaCodec]media mMediaCodec on error");
                    // Each codec error while running spends one of the session's retries to resume
                    // it; at 0 no resume is made. With mRetryTimes 2, two errors resume twice and
                    // a third only logs.
                    if (mSession.mRetryTimes > 0) {
                        mSession.mRetryTimes--;
                        mSession.resumeSession();
                    }
                }

                // Cleared so the next decoded frame is again treated and logged as a first frame.
                if (isVideoProcessSuccess()) {
                    setVideoProcessSuccess(false);
                }
            }
        });
    }

    /**
     * These accessors share this object's monitor with Stop(), so the codec-thread callbacks and
     * the stopping thread see each other's writes.
     */
    public synchronized boolean isStop() {
        return mStop;
    }

    public synchronized boolean isVideoProcessSuccess() {
        return mVideoProcessSuccess;
    }

    public synchronized void setVideoProcessSuccess(boolean videoProcessSuccess) {
        mVideoProcessSuccess = videoProcessSuccess;
    }

    public synchronized void Stop() {
        LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] try to mStop PlayVideoRunnable");
        // Set before the codec is reset, so any callback that checks it afterward skips its work.
        this.mStop = true;
        mVideoProcessSuccess = false;
        p2pState = P2P_STATE_NONE;
        // reset() then release() frees the codec instance that came from the session; it is not
        // usable after this.
        mMediaCodec.reset();
        mMediaCodec.release();
        // Tells the session its codec is gone.
        mSession.mIsCodecStopped = true;
        LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] PlayVideoRunnable: " + this + " mMediaCodec stopped on thread " + Thread.currentThread());
    }

    @Override
    public void run() {
        // Raise video thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        try {
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] PlayVideoRunnable:" + this + " mMediaCodec decodes on thread " + Thread.currentThread());
            // start() begins the callback cycle; run() returns right away and decoding goes on in
            // the codec callbacks.
            mMediaCodec.start();
        } catch (Exception e) {
            Helper.logExecptionStackTrace(e);
        }
    }
}
