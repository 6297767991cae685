/*
 * Runs one peer-to-peer camera view. It opens two encrypted ICE channels to the relay host, one
 * for H.264 video and one for audio, both named from the session key, and learns their connect
 * results through observer callbacks. A video connect or a surface change calls resume, which
 * configures a MediaCodec decoder on the surface, starts the video thread and then polls for the
 * audio channel before starting audio playback; openMic runs a capture thread that sends
 * microphone audio back. A repeating timer checks liveness, sends keep-alive and connection-check
 * requests through Volley and enforces a maximum viewing time. pause stops the worker threads but
 * keeps the channels, while stop clears mSessionKey, asks the server to drop the session,
 * disconnects both channels and releases audio.
 */
package com.garlenex.fourSecure.camTab.p2pSession;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.garlenex.icemedia2.AudioIceSessionJni;
import tw.com.garlenex.icemedia2.H264IceSessionJni;
import tw.com.garlenex.icemedia2.I_EventSink;
import tw.com.garlenex.icemedia2.network;

public class P2PSession {
    /**
     * Sends microphone audio to the far end: it starts the shared recorder, loops reading 960-byte
     * chunks, writes each chunk that returned data into the audio ICE session until stop() sets
     * the flag, and finally stops (but does not release) the recorder. With the 8000 Hz, 16-bit
     * mono recorder from initAudioRecorder, 960 bytes is 480 samples, i.e. 60 ms of sound per
     * write.
     */
    private class CaptureAudioRunnable implements Runnable {
        private boolean stop;
        private byte[] send_buf;

        private CaptureAudioRunnable() {
            this.stop = false;
            this.send_buf = new byte[960];
        }

        public void stop() {
            this.stop = true;
        }

        public void run() {
            network.check_pj_thread("check_captureAudioRunnable");
            // A getState() of 1 is AudioRecord.STATE_INITIALIZED. The recorder is null once stop()
            // has released it, so opening the mic on a stopped session only shows the warning
            // toast, which is posted to the UI thread because this runs on the capture thread.
            if (P2PSession.this.audioRecorder == null || P2PSession.this.audioRecorder.getState() != 1) {
                UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                    public void run() {
                        UIHelper.INSTANCE.showToast(UIHelper.INSTANCE.getResString(R.string.v2_mg_recorder_init_warning));
                    }
                });
                return;
            }
            P2PSession.this.audioRecorder.startRecording();
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "] " + "CaptureAudioRunnable start running");
            while (!this.stop) {
                // read blocks until samples arrive and returns a negative error code on failure;
                // only a positive count is forwarded, so an error just repeats the loop.
                int read_size = P2PSession.this.audioRecorder.read(this.send_buf, 0, 960);
                if (read_size > 0) {
                    P2PSession.this.ice_session_audio.Write(this.send_buf);
                }
            }
            // Release is left to stop(), which frees the recorder when the whole session ends.
            P2PSession.this.audioRecorder.stop();
        }
    }

    // polls until the audio ICE session is connected, then starts audio playback
    private class CheckAudioConnection extends TimerTask {
        private CheckAudioConnection() {
        }

        /**
         * The counter bounds the polling: resume sets it to 10 and schedules a first check at
         * once, and each check that finds the audio channel still down reschedules itself 250 ms
         * later and decrements. Starting from 10 that is 11 checks spread over 2.5 s; the check
         * that sees 0 logs that no audio will play and schedules nothing more. Each reschedule
         * creates its own Timer.
         */
        public void run() {
            if (P2PSession.this.mWaitForAudioIceConnected.get() <= 0) {
                LogUtils.INSTANCE.e("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "] " + "[P2P] NO AUDIO IS PLAYED");
            } else if (P2PSession.this.mIceAudioConnected) {
                P2PSession.this.mWaitForAudioIceConnected.set(0);
                P2PSession.this.playAudio();
            } else {
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "] " + "[P2P] wait another 250ms for mIceAudioConnected");
                new Timer().schedule(new CheckAudioConnection(), 250);
                P2PSession.this.mWaitForAudioIceConnected.decrementAndGet();
            }
        }
    }

    /**
     * Receives connect results for the audio channel: an event id of 0 counts as connected, and
     * any other id as failure, which marks the device bad and sets a failure status. On success
     * the combined video-and-audio status text is chosen when the device reports both channels
     * connected.
     */
    class IceMediaAudioEventObserver extends I_EventSink {
        private Handler mHandler;

        IceMediaAudioEventObserver(Handler handler) {
            super();
            this.mHandler = handler;
        }

        public void OnEvent(int source_id, int id, int param1, int param2) {
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "] " + "IceMediaAudioEventObserver OnEvent id = " + id);
            if (id == 0) {
                // mIceAudioConnected is volatile because CheckAudioConnection reads it from its
                // own Timer threads.
                P2PSession.this.mIceAudioConnected = true;
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "] " + "mIceAudioConnected!");
                if (P2PSession.this.mDevice.isP2PIceAllConnected()) {
                    P2PSession.this.mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_connected);
                } else {
                    P2PSession.this.mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_connected);
                }
            } else {
                LogUtils.INSTANCE.e("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "] " + "IceMediaAudioEventObserver failed!!! id = " + id);
                P2PSession.this.mIceAudioConnected = false;
                P2PSession.this.mDevice.setP2PDeviceBad(true);
                P2PSession.this.mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_fail_connected);
            }
        }
    }

    /**
     * Receives connect results for the video channel, with id 0 as success. It sets
     * mIceVideoConnected before anything else because resume does nothing while that flag is
     * false, then starts the keep-alive timer and, if the surface view is still reachable, resumes
     * playback on its holder, so video starts even when the surface was ready before the channel.
     * Failure marks the device bad and sets a failure status.
     */
    class IceMediaVideoEventObserver extends I_EventSink {
        private Handler mHandler;

        IceMediaVideoEventObserver(Handler handler) {
            super();
            this.mHandler = handler;
        }

        public void OnEvent(int source_id, int id, int param1, int param2) {
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "] " + " IceMediaVideoEventObserver OnEvent id = " + id);
            if (id == 0) {
                P2PSession.this.mIceVideoConnected = true;
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "] " + " mIceVideoConnected = true");
                if (P2PSession.this.mDevice.isP2PIceAllConnected()) {
                    P2PSession.this.mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_connected);
                } else {
                    P2PSession.this.mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_connected);
                }
                // doCheckAlivePeriodically builds the timer only when none exists, so both this
                // callback and surfaceChanged can call it.
                P2PSession.this.doCheckAlivePeriodically();
                if (P2PSession.this.mSurfaceViewWeakReference.get() != null && P2PSession.this.mSurfaceViewWeakReference.get().getHolder() != null) {
                    LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "] " + " IceMediaVideoEventObserver OnEvent now resume playback video");
                    P2PSession.this.resume(P2PSession.this.mSurfaceViewWeakReference.get().getHolder());
                    return;
                }
                return;
            }
            LogUtils.INSTANCE.e("climax.4secure", String.valueOf(getClass()) + "IceMediaVideoEventObserver EventObserver failed!!! id = " + id);
            P2PSession.this.mIceVideoConnected = false;
            P2PSession.this.mDevice.setP2PDeviceBad(true);
            P2PSession.this.mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected);
        }
    }

    /**
     * Timer body run every 10000 ms after a 3000 ms delay. Both counters grow by 10000 per tick,
     * so they hold milliseconds, matching the 180000 default limit. While video plays, each tick
     * consumes the alive flag: true is reset to false, and false (nothing set it back since the
     * last tick) ends the session. Past the limit a live view is ended, while playback keeps
     * sending keep-alive and check-connection requests on every tick; below the limit they go out
     * every second tick.
     */
    private class KeepAliveTimerTask extends TimerTask {
        private KeepAliveTimerTask() {
        }

        public void run() {
            // A null session key means stop() has run, so the task only cancels its own timer;
            // Timer.cancel from inside a task lets this run finish and schedules no further runs.
            if (P2PSession.this.mSessionKey == null) {
                P2PSession.this.cancelKeepAliveTimer();
            } else {
                P2PSession.this.mCumulativePeriodicCheckSecs += 10000;
                P2PSession.this.mTotalSessionTimeSecs += 10000;
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "][KeepAliveTimerTask] mTotalSessionTimeSecs = " + P2PSession.this.mTotalSessionTimeSecs);
                if (P2PSession.this.playVideo_thread != null) {
                    LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "]" + Thread.currentThread().getName() + " " + "check session alive ");
                    if (P2PSession.this.getIsAlive()) {
                        P2PSession.this.setIsAlive(false);
                    } else {
                        LogUtils.INSTANCE.w("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "]" + "  doCheckAlivePeriodically found mIsAlive is false, so try to pause");
                        P2PSession.this.pause();
                        P2PSession.this.stop();
                    }
                }
                // Example with the default 180000: ticks at 3 s, 13 s, 23 s and so on raise the
                // total to 180000 on the 18th tick, 173 s after the timer started, and from then
                // on this branch is taken on every tick.
                if (P2PSession.this.mTotalSessionTimeSecs >= P2PSession.this.SEC_MAX_SESSION_TIMEOUT) {
                    if (P2PSession.this.mIsPlayBack) {
                        if (P2PSession.this.mSessionKey != null) {
                            P2PSession.this.doKeepAlive();
                            P2PSession.this.doCheckConnection();
                        } else {
                            P2PSession.this.cancelKeepAliveTimer();
                        }
                        P2PSession.this.mCumulativePeriodicCheckSecs = 0;
                        return;
                    }
                    // Live views end here; stop() then shows the usage-limit status because the
                    // total is at or above the limit.
                    P2PSession.this.pause();
                    P2PSession.this.stop();
                } else if (P2PSession.this.mCumulativePeriodicCheckSecs >= 20000) {
                    LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + P2PSession.this.mDevice.getDeviceData().getZone() + "]" + "  mCumulativePeriodicCheckSecs >= 20000 secs");
                    if (P2PSession.this.mSessionKey != null) {
                        P2PSession.this.doKeepAlive();
                        P2PSession.this.doCheckConnection();
                    } else {
                        P2PSession.this.cancelKeepAliveTimer();
                    }
                    P2PSession.this.mCumulativePeriodicCheckSecs = 0;
                }
            }
        }
    }

    private AudioRecord audioRecorder;
    private final long SEC_PERIODIC_CHECK_PERIOD = 10000;
    private AudioTrack audioTrack;
    /**
     * Milliseconds since the last keep-alive request, raised by 10000 per timer tick and reset to
     * 0 after each request.
     */
    private int mCumulativePeriodicCheckSecs;
    private Timer mKeepAliveTimer;
    public int mRetryTimes;
    private SurfaceHolder.Callback mHolderCallback;
    private String mAesKey;
    /**
     * Liveness flag read and cleared by KeepAliveTimerTask; accessed through the synchronized
     * setter and getter.
     */
    private boolean mIsAlive;
    public String mMac = "";
    private String mTagString = "";
    /**
     * Milliseconds the keep-alive timer has run for this session, compared with
     * SEC_MAX_SESSION_TIMEOUT and cleared by resetTotalSessionTimeToZero.
     */
    private int mTotalSessionTimeSecs;
    /**
     * Remaining audio-connection checks; resume sets it to 10 before scheduling
     * CheckAudioConnection.
     */
    private AtomicInteger mWaitForAudioIceConnected = new AtomicInteger(3);
    private IceMediaAudioEventObserver audio_event_observer;
    private AudioIceSessionJni ice_session_audio;
    private H264IceSessionJni ice_session_video;
    private IceMediaVideoEventObserver video_event_observer;
    private int audio_read_buf_size;
    private Thread capture_audio_thread;
    private MediaCodec codec;
    private Thread playAudio_thread;
    /**
     * Public flag; while true, surfaceChanged does not resume, and setSurfaceView clears it.
     */
    public boolean mFragmentGoesToBackground;
    private CaptureAudioRunnable capture_audio;
    /**
     * Non-null from playVideo until pause; resume treats null as paused, and isRunning and the
     * timer's liveness check require it.
     */
    private Thread playVideo_thread;
    private PlayVideoRunnable play_video;
    private PlayAudioRunnable play_audio;
    public volatile boolean mIceAudioConnected = false;
    private boolean mIceVideoConnected = false;
    /**
     * Sample rate in Hz shared by the recorder and the player.
     */
    private static int SampleRate = 8000;
    public String mChannel = "";
    /**
     * Weak, so the session does not hold a view alive; get() returns null once the view has been
     * collected.
     */
    public WeakReference<SurfaceView> mSurfaceViewWeakReference = null;
    private boolean audioTurnOn = false;
    public boolean mIsCodecStopped = false;

    private VolleyClient mVolleyClient;

    /**
     * The session identity on the server; stop() sets it to null, which the timer task and stop
     * itself read as a finished session.
     */
    public String mSessionKey = "";
    public IPCamDevice mDevice;

    private static String P2P_RECORDED_VIDEO_CONTROL_PLAY = "play";
    private static String P2P_RECORDED_VIDEO_CONTROL_STOP = "stop";
    private static String P2P_RECORDED_VIDEO_CONTROL_PAUSE = "pause";
    private static String P2P_RECORDED_VIDEO_CONTROL_RESUME = "resume";
    /**
     * True for recorded-video playback: requests then carry source "recorded" and the time limit
     * does not end the view.
     */
    private boolean mIsPlayBack = false;

    /**
     * Holds milliseconds; the constructor may overwrite it from the view-time setting.
     */
    private long SEC_MAX_SESSION_TIMEOUT = 180000; // no more than 3 minutes by default
    /**
     * Set when the connection check shows another user holds the session, so stop() reports busy
     * over any other status.
     */
    private boolean mBusy = false;

    /**
     * Returns a fresh random UUID in its 36-character text form: five hex groups of 8, 4, 4, 4 and
     * 12 digits joined by hyphens.
     */
    public static String generateRandomSessionKey(){
        return UUID.randomUUID().toString();
    }
    
    public MediaCodec getCodec() {
        return codec;
    }

    /**
     * Reads under the same monitor that stopICEVideoSession holds while it disconnects and clears
     * the field, so a caller gets either the session object or, after stopping, null.
     */
    public H264IceSessionJni getIce_session_video() {
        H264IceSessionJni ice_object = null;
        synchronized (this)
        {
            ice_object = ice_session_video;
        } 
        return ice_object;
    }

    public AudioIceSessionJni getIce_session_audio() {
        AudioIceSessionJni ice_object = null;
        synchronized (this)
        {
            ice_object = ice_session_audio;
        } 
        return ice_object;
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    /**
     * Synchronized because the timer thread reads and clears the flag while other threads set it.
     */
    public synchronized void setIsAlive(boolean mIsAlive) {
        this.mIsAlive = mIsAlive;
    }
    public synchronized boolean getIsAlive() {
        return mIsAlive;
    }
    /**
     * Restarts the usage-limit count; the next tick counts from 10000 again.
     */
    public void resetTotalSessionTimeToZero(){
        mTotalSessionTimeSecs = 0;
    }

    /**
     * Order matters. The time limit is read first: a numeric setting is minutes, so "5" gives 5 ×
     * 60 × 1000 = 300000 ms, "off" gives 0, and anything else keeps 180000. The surface callback
     * is attached before the channels connect so either a surface change or the video connect can
     * start playback. initAudioRecorder must precede initAudioTrack because the track reuses the
     * recorder's audio session id. The video channel is opened before the audio one.
     */
    public P2PSession(IPCamDevice device, String session_key, String channel, SurfaceView mSurfaceView, String mac, Boolean isPlayBack, String stun_server, String aesKey) {
        this.mChannel = channel;
        this.mSessionKey = session_key;
        this.mSurfaceViewWeakReference = new WeakReference<>(mSurfaceView);
        this.mMac = mac;
        this.mTotalSessionTimeSecs = 0;
        this.mBusy = false;
        this.mRetryTimes = 3;
        this.mIsPlayBack = isPlayBack;
        this.mAesKey = aesKey;

        if (isStr2Num(GlobalInfo.INSTANCE.getSIpcamViewTime())) {
            this.SEC_MAX_SESSION_TIMEOUT = Integer.valueOf(GlobalInfo.INSTANCE.getSIpcamViewTime()).intValue() * 60 * 1000;
        } else if (GlobalInfo.INSTANCE.getSIpcamViewTime().equals("off")) {
            this.SEC_MAX_SESSION_TIMEOUT = 0;
        }

        this.mDevice = device;

        mTagString = getClass().getName();
        LogUtils.INSTANCE.i("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " channel created on thread " + Thread.currentThread());

        if (mSurfaceView != null) {
            // turn on video callback if we have valid surfaceview
            initSurfaceView(mSurfaceView);
        }

        mVolleyClient = new VolleyClient(MyApplication.Companion.getInstance());
        initAudioRecorder();
        initAudioTrack();

        initICEVideoSession(stun_server);
        initICEAudioSession(stun_server);
    }

    /**
     * Moves the session to a new view: the running threads are paused because their codec was
     * configured on the old surface, then the callback moves over and the new view's
     * surfaceChanged resumes playback. Passing the current view only clears
     * mFragmentGoesToBackground.
     */
    public void setSurfaceView(SurfaceView im) {
        mFragmentGoesToBackground = false;
        if (mSurfaceViewWeakReference.get() != im) {
            LogUtils.INSTANCE.w("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " NEW SURFACE VIEW IS SET = " + im + ", now try to pause session");
            pause();
            initSurfaceView(im);
        } else {
            LogUtils.INSTANCE.w("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " setSurfaceView not changed, do nothing");
        }
    }

    /**
     * Detaches the callback from the previous view if it is still reachable and attaches one to
     * the new view. When the old view has been collected, the old callback object is kept and
     * reused; otherwise a new one is built. surfaceChanged starts the keep-alive timer and resumes
     * unless the fragment is in the background; surfaceDestroyed pauses so the worker threads stop
     * along with the surface.
     */
    private void initSurfaceView(SurfaceView mSurfaceView) {

        if (mSurfaceViewWeakReference.get() != null)
        {
            if(mHolderCallback != null) {
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [Surface] remove callback " + mHolderCallback + " from holder: " + mSurfaceViewWeakReference.get().getHolder());
                mSurfaceViewWeakReference.get().getHolder().removeCallback(mHolderCallback);
                mHolderCallback = null;
            }
        }

        // Callers pass a non-null view, since the callback is added through its holder right
        // below.
        mSurfaceViewWeakReference = new WeakReference<>(mSurfaceView);

        if(mHolderCallback == null) {

            mHolderCallback = new SurfaceHolder.Callback() {


                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [Surface]" + holder.getSurface().toString() + " Created" + " @ thread " + Thread.currentThread());
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    if (!mFragmentGoesToBackground) {
                        doCheckAlivePeriodically();
                        resume(holder);
                        LogUtils.INSTANCE.v("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [Surface]" + holder.getSurface().toString() + " Changed" + " format=" + format + ", width=" + width + ", height=" + height + " @ thread" + Thread.currentThread());
                        LogUtils.INSTANCE.i("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [Surface]" + holder.getSurface().toString() + " Changed, now resume" );
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    LogUtils.INSTANCE.w("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [Surface]" + holder.getSurface().toString() + " Destroyed, we need to pause session!" + " @ thread" + Thread.currentThread());
                    pause();
                }
            };
        }

        LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [Surface] add new callback " + mHolderCallback + " for holder: " + mSurfaceViewWeakReference.get().getHolder());
        mSurfaceViewWeakReference.get().getHolder().addCallback(mHolderCallback);


    }

    /**
     * Opens the encrypted video channel: the hex AES key string is turned into bytes, the session
     * object is built with video_event_observer as its sink, and Connect reaches the host from the
     * domain_address resource on port 3001 under the name mSessionKey + "video".
     * mIceVideoConnected becomes true only in the observer's OnEvent.
     */
    private void initICEVideoSession(String stun_server){
        // 为每一个P2PSession创建一个ICE 视頻通道
        mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_starts_connecting);

        String host = MyApplication.Companion.getInstance().getString(R.string.domain_address);
        mIceVideoConnected = false;
        video_event_observer = new IceMediaVideoEventObserver(null);
        // The STUN server is set as a global default right before each channel is built; both
        // channels pass the same value.
        network.set_default_stun_server(stun_server);
        network.check_pj_thread("check_video");
        byte[] byte_key = Helper.hexStringToByteArray(mAesKey);
        ice_session_video = new H264IceSessionJni(0, video_event_observer, 60, byte_key);
        ice_session_video.Connect(host, 3001,  mSessionKey + "video", 0);
    }

    /**
     * Same steps as the video channel with audio_event_observer and the name mSessionKey +
     * "audio"; the success flag stays false until that observer reports id 0.
     */
    private void initICEAudioSession(String stun_server)
    {
        // 为每一个P2PSession创建一个ICE audio 通道
        mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_starts_connecting);

        String host = MyApplication.Companion.getInstance().getString(R.string.domain_address);

        mIceAudioConnected = false;

        audio_event_observer = new IceMediaAudioEventObserver(null);
        network.set_default_stun_server(stun_server);
        network.check_pj_thread("check_audio");
        byte[] byte_key = Helper.hexStringToByteArray(mAesKey);
        ice_session_audio = new AudioIceSessionJni(0, audio_event_observer, 10, byte_key);
        ice_session_audio.Connect(host, 3001,  mSessionKey + "audio", 0);

    }

    /**
     * Full teardown: pause first so the worker threads are joined before stop() disconnects the
     * channels and releases the recorder and track they use.
     */
    public void killChannel() {
        pause();
        stop();
    }
    /**
     * pause clears playVideo_thread, so resume then rebuilds the decoder and threads on the
     * current holder, provided the video channel is still connected.
     */
    public void resumeSession() {
        LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [P2P] P2PSession resumeSession() try to pause");
        pause();
        if (mSurfaceViewWeakReference.get().getHolder() != null) {
            resume(mSurfaceViewWeakReference.get().getHolder());
        }
    }
    public boolean isIceVideoConnected() {
        return mIceVideoConnected;
    }

    public boolean isIceAudioConnected() {
        return mIceAudioConnected;
    }

    /**
     * True only while video is connected and a decode thread exists; a paused but connected
     * session reports false.
     */
    public boolean isRunning()
    {
        if(mIceVideoConnected && playVideo_thread != null)
        {
            return true;
        }

        return false;
    }

    /**
     * PlayVideoRunnable gets this session and the device; play_video is the object pause later
     * stops.
     */
    private void playVideo() {
        // 啟動解碼執行緒，開始解碼數據並渲染至surface view
        network.check_pj_thread("check_play_video");
        play_video = new PlayVideoRunnable(this, mDevice);
        playVideo_thread = new Thread(play_video);
        playVideo_thread.start();
    }

    /**
     * Builds the absolute path of config.json in the app's private files directory; the file
     * itself is not opened or created.
     */
    private String getConfigPath(Context context) {
        String new_folder = context.getApplicationContext().getFilesDir().getAbsolutePath();
        File mypath = new File(new_folder, "config.json");
        return mypath.getAbsolutePath();
    }

    /**
     * Does nothing until the video channel is up. With no decode thread it configures a new
     * decoder on the holder's surface; if that fails the whole session is stopped, not just
     * paused. On success it starts decoding and, when the device has audio turned on, starts
     * polling for the audio channel with 10 tries. A thread that is already running is left as it
     * is.
     */
    private void resume(SurfaceHolder holder) {
        if (mIceVideoConnected) {
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [P2P] Ice session has already connected so only change the surface");
            if (playVideo_thread == null) { // 视频已经暂停了
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [P2P] playVideo_thread is null, try to init mediaCodec");
                if (!initMediaCodec(holder.getSurface())) {
                    LogUtils.INSTANCE.e("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [P2P] initMediaCodec failed!!!");
                    pause();
                    stop();
                } else {
                    LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [P2P] MediaCodec initialized successfully on surface: "+ holder.getSurface().toString()+"" + ", now begin playVideo");
                    // resume video playback
                    playVideo();

                    if(mDevice.isTurnOnAudio()) {
                        // resume audio playback
                        mWaitForAudioIceConnected.set(10);
                        new Timer().schedule(new CheckAudioConnection(), 0);
                    }
                }
            } else {
                LogUtils.INSTANCE.w("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [P2P] playVideo_thread named" + playVideo_thread.getName() + " is running!!!");
            }
        }
    }

    /**
     * Guarded by the audio flag, so a call before the audio channel connects starts nothing; each
     * call that passes starts a new thread.
     */
    private void playAudio() {
        if(mIceAudioConnected) {
            play_audio = new PlayAudioRunnable(this);
            playAudio_thread = new Thread(play_audio);
            playAudio_thread.start();
        }
    }

    /**
     * Stops the three worker threads in turn (video decode, audio play, mic capture) but keeps
     * both channels, the timer and the server session, so resume can restart playback. Each join
     * waits at most 3000 ms, and the thread field is cleared even if the thread is still
     * finishing. Each stop and join sits in its own try block so a failure in one does not skip
     * the rest.
     */
    private void pause() {
        mIsCodecStopped = false;
        if (playVideo_thread != null) {
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " [P2P]  session try to pause");
            try {
                play_video.Stop();
            } catch (Exception e) {
                Helper.logExecptionStackTrace(e);
            }
            try {
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " current thread = " + Thread.currentThread() + ", playVideo_thread = " + playVideo_thread.getName());
                playVideo_thread.join(3000);

                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " " + " playVideo_thread set to null");
                playVideo_thread = null;
                // The track is paused only when a video thread existed, and only if it was built
                // in the initialized state.
                if((audioTrack != null)&&(audioTrack.getState() ==  AudioTrack.STATE_INITIALIZED)) {
                    audioTrack.pause();
                }

            } catch (Exception e) {
                Helper.logExecptionStackTrace(e);
            }
            LogUtils.INSTANCE.i("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " " + " codec released, video thread stopped");

        }

        if (playAudio_thread!= null){
            try {
                play_audio.stop();
            } catch (Exception e) {
                Helper.logExecptionStackTrace(e);
            }
            try {
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " current thread = " + Thread.currentThread() + ", playAudio_thread = " + playAudio_thread.getName());
                playAudio_thread.join(3000);
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " " + " playAudio_thread set to null");
                playAudio_thread = null;
            } catch (InterruptedException e) {
                Helper.logExecptionStackTrace(e);
            }
        }


        if (capture_audio_thread!= null){
            try {
                capture_audio.stop();
            } catch (Exception e) {
                Helper.logExecptionStackTrace(e);
            }
            try {
                capture_audio_thread.join(3000);
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " " + " capture_audio_thread set to null");
                capture_audio_thread = null;
            } catch (InterruptedException e) {
                Helper.logExecptionStackTrace(e);
            }
        }
    }

    /**
     * Synchronized with getIce_session_video. The flag is cleared first, Disconnect ends the
     * connection, delete is called, and clearing the field makes a second call do nothing and the
     * getter return null.
     */
    private void stopICEVideoSession() {
        synchronized (this)
        {
            if (ice_session_video != null) {
                network.check_pj_thread("check_stopICEVideoSession");
                LogUtils.INSTANCE.d("climax.4secure", "[ICE][ZONE " + mDevice.getDeviceData().getZone() + "]" + "  ice_session_video.Disconnect() thread id =" + Thread.currentThread() );
                mIceVideoConnected = false;
                ice_session_video.Disconnect();
                ice_session_video.delete();
                ice_session_video = null;
                mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_disconnected);
            }
        }
    }

    /**
     * Audio counterpart of stopICEVideoSession, with the same order and the same lock.
     */
    private void stopICEAudioSession() {
        synchronized (this)
        {
            if (ice_session_audio != null) {
                network.check_pj_thread("check_stopICEAudioSession");
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + "  ice_session_audio.Disconnect() thread id =" + Thread.currentThread() );
                mIceAudioConnected = false;
                ice_session_audio.Disconnect();
                ice_session_audio.delete();
                ice_session_audio = null;
                mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_disconnected);
            }
        }
    }

    /**
     * Runs once: the null check plus clearing mSessionKey first make later calls no-ops and make
     * the timer task cancel itself. Tagged requests (keep-alive, check connection) are cancelled
     * before the delete request is queued; that request carries no tag, so it is not cancelled.
     * mChannel is cleared only after doP2PStop has read it into the request.
     */
    private void stop() {
        if (mSessionKey != null) {
            mSessionKey = null; // 立即停止所有玩意儿
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " " + " session try to stop, inform server to delete session first");

            mVolleyClient.cancelAllRequests(mTagString);
            cancelKeepAliveTimer();
            doP2PStop();

            stopICEVideoSession();
            stopICEAudioSession();

            mChannel = null;
            // The recorder and track are released only here, so after stop() the session cannot
            // play or capture audio again.
            if (audioRecorder != null) {
                audioRecorder.release();
                audioRecorder = null;
            }
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
            // Status order: the usage-limit text is set when the total reached the limit, and the
            // busy flag then overwrites it.
            if (mTotalSessionTimeSecs >= SEC_MAX_SESSION_TIMEOUT) {
                mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit);
            }

            // override status to "someone else is using" IF WE'RE BUSY
            if (mBusy) {
                mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_busy);
            }

            LogUtils.INSTANCE.w("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " " + " session fully stopped");
        }
    }

    /**
     * Cancels and drops the Timer, so the next doCheckAlivePeriodically builds a new one; a second
     * call does nothing.
     */
    private void cancelKeepAliveTimer() {
        if (mKeepAliveTimer != null) {
            mKeepAliveTimer.cancel();
            mKeepAliveTimer = null;
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " " + " mKeepAliveTimer canceled");
        }
    }

    /**
     * Builds an H.264 ("video/avc") decoder and configures it to render on the surface with a
     * 1280×720 format. It returns false if the decoder cannot be created, the surface is null or
     * no longer valid, or configure throws; it does not start the codec.
     */
    private boolean initMediaCodec(Surface surface) {
        try {
            this.codec = MediaCodec.createDecoderByType("video/avc");
        } catch (IOException e) {
            Helper.logExecptionStackTrace(e);
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " mediacodec decoder create failed");
            return false;
        }
        LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " " + " new mediacodec created");
        if (surface == null || !surface.isValid()) {
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " mediacodec final create failed");
            return false;
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        try {
            this.codec.configure(format, surface, null, 0);
        } catch (Exception e2) {
            Helper.logExecptionStackTrace(e2);
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " mediacodec configure create failed");
            return false;
        }
        LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " " + " new mediacodec configured to draw on surface " + surface.toString());
        return true;
    }

    /**
     * Starts the keep-alive timer when none exists: first tick after 3000 ms, then every 10000 ms,
     * on a non-daemon Timer thread.
     */
    private void doCheckAlivePeriodically() {
        if (mKeepAliveTimer == null) {
            mKeepAliveTimer = new Timer(false);
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + "  mKeepAliveTimer will start in " + 10000 + " secs");
            mKeepAliveTimer.schedule(new KeepAliveTimerTask(), 3000, 10000);
            setIsAlive(true); // set to true so KeepAliveTimerTask can wait a while then receive messages and do check alive
        }
    }

    /**
     * Tells the server the session is still in use, sending the camera MAC and channel, plus
     * source "recorded" for playback, with the global token. The tag lets stop() cancel it while
     * queued. A JSONException is only logged and the request is still sent.
     */
    private void doKeepAlive() {
        JsonObjectRequest cmd;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("ipcam_mac", mMac);
            jsonParams.put("p2p_channel", mChannel);
            if(mIsPlayBack) {
                jsonParams.put("source", "recorded");
            }
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        cmd = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(), HomePortalCommands.INSTANCE.getIPCAM_P2P_VIDEO_PUT(), GlobalInfo.INSTANCE.getSToken(), jsonParams, new IPCAM_P2P_VIDEO_PUTResponseListener(), new IPCAM_P2P_VIDEO_PUTErrorListener());
        cmd.setTag(mTagString);
        mVolleyClient.addToRequestQueue(cmd);
    }

    /**
     * Sends only the camera MAC; a success response only runs the common error-toast check, while
     * a 405 error goes to IPCAM_CHECK_CONNECTIONErrorListener, which can end the session.
     */
    private void doCheckConnection() { // 僅用于保護二次接聽
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("ipcam_mac", mMac);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        JsonObjectRequest cmd = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(), HomePortalCommands.INSTANCE.getIPCAM_CHECK_CONNECTION(), GlobalInfo.INSTANCE.getSToken(), jsonParams, new IPCAM_CHECK_CONNECTIONResponseListener(), new IPCAM_CHECK_CONNECTIONErrorListener());
        cmd.setTag(mTagString);
        mVolleyClient.addToRequestQueue(cmd);
    }

    /**
     * Asks the server to delete the session with the same fields as doKeepAlive. It has no tag, so
     * cancelAllRequests in stop() does not remove it.
     */
    private void doP2PStop() {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("ipcam_mac", mMac);
            jsonParams.put("p2p_channel", mChannel);
            if(mIsPlayBack) {
                jsonParams.put("source", "recorded");
            }
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        JsonObjectRequest cmd = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(), HomePortalCommands.INSTANCE.getIPCAM_P2P_VIDEO_DELETE(), GlobalInfo.INSTANCE.getSToken(), jsonParams, new IPCAM_P2P_VIDEO_DELETEResponseListener(), new IPCAM_P2P_VIDEO_DELETEErrorListener());
        mVolleyClient.addToRequestQueue(cmd);
    }

    /**
     * Player for received audio: 8000 Hz mono 16-bit PCM with the minimum buffer, stream type 0
     * (AudioManager.STREAM_VOICE_CALL), mode 1 (AudioTrack.MODE_STREAM) and the recorder's audio
     * session id, so audioRecorder must already exist.
     */
    private void initAudioTrack() {
        int audio_write_buf_size = AudioTrack.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        this.audioTrack = new AudioTrack(0, SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audio_write_buf_size, 1, audioRecorder.getAudioSessionId());
    }

    /**
     * Microphone recorder: source 7 is MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16 is
     * AudioFormat.CHANNEL_IN_MONO and 2 is AudioFormat.ENCODING_PCM_16BIT, at 8000 Hz with the
     * minimum buffer. An acoustic echo canceler is attached to the recorder's session; create
     * returns null where the device has none, and the recorder then runs without it.
     */
    private void initAudioRecorder() {
        audio_read_buf_size = AudioRecord.getMinBufferSize(SampleRate, 16, 2);
        this.audioRecorder = new AudioRecord(7, SampleRate, 16, 2, audio_read_buf_size);
        int audio_id = this.audioRecorder.getAudioSessionId();
        AcousticEchoCanceler aec = AcousticEchoCanceler.create(audio_id);
        if (aec != null) {
            aec.setEnabled(true);
        }
    }
    /**
     * True when the whole string parses as a decimal int, e.g. "5" or "-1"; "off", "" and " 5"
     * give false.
     */
    private boolean isStr2Num(String str) {
        boolean isNum = true;
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException e) {
            isNum = false;
        }
        return isNum;
    }

    /**
     * true starts a new capture thread that streams the mic into the audio channel; false stops it
     * and waits up to 3000 ms, the same steps as the capture part of pause.
     */
    public void openMic(boolean record_audio_bool){
        network.check_pj_thread("check_openMic");
        if ( record_audio_bool){
            capture_audio = new CaptureAudioRunnable();
            capture_audio_thread  = new Thread(capture_audio);
            capture_audio_thread.start();
        }else {
            if (capture_audio_thread!= null){
                try {
                    capture_audio.stop();
                } catch (Exception e) {
                    Helper.logExecptionStackTrace(e);
                }
                try {
                    capture_audio_thread.join(3000);
                    LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + " CaptureAudioRunnable stopped");
                    capture_audio_thread = null;
                } catch (InterruptedException e) {
                    Helper.logExecptionStackTrace(e);
                }
            }
        }
    }

    /**
     * Only runs the shared check, which shows a toast for a server-side error; nothing else reacts
     * to a successful keep-alive.
     */
    private static class IPCAM_P2P_VIDEO_PUTResponseListener implements Response.Listener<JSONObject>
    {
        @Override
        public void onResponse(JSONObject response)
        {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response))
            {
            }
        }
    }

    /**
     * Logs whether the server accepted the delete; stop() does not wait for this response.
     */
    private static class IPCAM_P2P_VIDEO_DELETEResponseListener implements Response.Listener<JSONObject>
    {
        @Override
        public void onResponse(JSONObject response)
        {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response))
            {
                LogUtils.INSTANCE.i("climax.4secure", "[ICE] IPCAM_P2P_VIDEO_DELETE finished");
            }
            else
            {
                LogUtils.INSTANCE.e("climax.4secure", "[ICE] IPCAM_P2P_VIDEO_DELETE failed");
            }
        }
    }

    private static class IPCAM_P2P_VIDEO_DELETEErrorListener implements Response.ErrorListener
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            LogUtils.INSTANCE.e("climax.4secure", "[ICE] HomePortalCommands.IPCAM_P2P_VIDEO_DELETE volley error: " + error);
        }
    }

    /**
     * On the v2 API (base_url containing "v2") with an HTTP response, the status code goes to the
     * shared HTTP error handler first; the generic Volley handling runs in every case.
     */
    private static class IPCAM_P2P_VIDEO_PUTErrorListener implements Response.ErrorListener
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            if(UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2") && error.networkResponse != null)
            {
                int statusCode = error.networkResponse.statusCode;
                VolleyErrorListener.Companion.handleHTTPErrorCode(statusCode);
            }
            VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getIPCAM_P2P_VIDEO_PUT(), error);
        }
    }

    private static class IPCAM_CHECK_CONNECTIONResponseListener implements Response.Listener<JSONObject>
    {
        @Override
        public void onResponse(JSONObject response)
        {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response))
            {
            }
        }
    }

    /**
     * Not static, unlike the other listeners, because it changes this session. It acts only on the
     * v2 API, HTTP 405 and a JSON body whose "code" is "503"; it then compares the "user_id"
     * inside "data" with the signed-in user's id and, if they differ, marks the session busy and
     * ends it.
     */
    private class IPCAM_CHECK_CONNECTIONErrorListener implements Response.ErrorListener
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            if(UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2") && error.networkResponse != null)
            {
                int statusCode = error.networkResponse.statusCode;

                if(statusCode == 405)
                {
                    String mTempString = "";
                    try{
                        // The error body bytes are decoded as UTF-8 before being parsed as JSON.
                        mTempString = new String(error.networkResponse.data,"UTF-8");
                    }catch(Exception e){
                        Helper.logExecptionStackTrace(e);
                    }

                    if(mTempString!=null  && !mTempString.equals("")) {
                        Map<String, Object> bodyMap = null;
                        try {
                            bodyMap = new Gson().fromJson(mTempString, Map.class);
                        } catch (JsonSyntaxException e) {
                            Helper.logExecptionStackTrace(e);
                        }
                        if(bodyMap != null){

                            LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + bodyMap);

                            String ErrCode = "503";
                            String CodeStr = "code";

                            if(bodyMap.containsKey(CodeStr)){

                                // Example body {"code":"503","data":{"user_id":42}}: Gson maps
                                // JSON numbers to Double inside a Map, so String.valueOf gives
                                // "42.0" and cutting at the dot leaves "42" for the comparison.
                                String cmdCode = (String) bodyMap.get(CodeStr);
                                if(cmdCode.equals(ErrCode)){
                                    LinkedTreeMap<String, Object> dataBody = (LinkedTreeMap<String, Object>) bodyMap.get("data");
                                    String pick_up_id = String.valueOf(dataBody.get("user_id"));
                                    pick_up_id = pick_up_id.substring(0, pick_up_id.indexOf("."));
                                    LogUtils.INSTANCE.w("climax.4secure", "[P2PSession][doCheckConnection] GlobalInfo.sUserID = " + GlobalInfo.INSTANCE.getSId() + ", pickup id = " + pick_up_id);

                                    if(!GlobalInfo.INSTANCE.getSId().equals(pick_up_id)){
                                        mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_busy);
                                        LogUtils.INSTANCE.w("climax.4secure", "[P2PSession][doCheckConnection] someone pickup the incoming call");
                                        mBusy = true;
                                        // Same teardown as killChannel; stop() shows the busy
                                        // status because mBusy is set first.
                                        pause();
                                        stop();
                                    }
                                }
                            }
                        }
                    }
                }


            }
        }
    }
}
