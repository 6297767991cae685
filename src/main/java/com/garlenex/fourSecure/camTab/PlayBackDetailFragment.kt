/*
 * Shows a scrollable 24-hour timeline of a camera's recorded clips and streams the chosen moment
 * over a peer-to-peer session. On creation it finds the camera by area and zone, asks the server
 * for the clip list, and maps each clip's UTC begin and end onto a 0–86399 second axis. That axis
 * ends at the instant the fragment was built. When a fling stops inside a clip, checkP2PConnection
 * reuses or rebuilds the session, and a one-second status timer sends a play command once video is
 * connected. Control responses update mStatus and mLastControlValue, which decide whether play is
 * sent again and whether leaving asks for confirmation.
 */
package com.garlenex.fourSecure.camTab

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Ties a TimeRuleView to a camera session and the playback REST commands. Work arrives from view
 * callbacks on the UI thread, from two java.util.Timer threads (status polling and the post-play
 * check) and from Volley listeners, all of which read and write the fields below.
 */
class PlayBackDetailFragment : PollingCommandFragment() {

    internal lateinit var mRuleView: TimeRuleView
    private lateinit var mSurfaceView: SurfaceView
    internal lateinit var mCurrentTimeTV: TextView
    internal lateinit var mQuarterLeftTimeTV: TextView
    internal lateinit var mQuarterRightTimeTV: TextView
    internal lateinit var mLeftTimeTV: TextView
    internal lateinit var mRightTimeTV: TextView
    private lateinit var mLeftTimeDateTV: TextView
    private lateinit var mRightTimeDateTV: TextView

    /**
     * Period of the status-polling timer in milliseconds, so the camera status is checked once per
     * second.
     */
    private val P2P_STATUS_REFRESH_PERIOD = 1000 // Milliseconds
    /**
     * Used as the repeat period, in milliseconds, of videoTimer after a successful play, so the
     * check repeats every 10 seconds.
     */
    internal val SEC_PERIODIC_CHECK_PERIOD = (1000 * 10).toLong()
    internal var SEC_MAX_SESSION_TIMEOUT = 1000 * 60 * 3

    /**
     * Guards the play command sent from the polling timer: reset to 0 when a new session is
     * started and raised after the first play, so a connected status seen on later ticks does not
     * send play again.
     */
    private var mCount: Int = 0
    private var mUpdateTimer: Timer? = null
    internal var mDevice: IPCamDevice? = null
    internal var mLoadingView: ImageView? = null
    private var videoTimer: Timer? = null

    /**
     * Axis position of the last control command the server accepted. Play is only sent when
     * mCurrentValue differs from it, so re-flinging to the same spot does not restart playback.
     */
    private var mLastControlValue: Int = 0
    /**
     * Latest axis value reported by the ruler, in seconds from the start of the 24-hour window: 0
     * is 24 hours before mCurrentTimeCalendar and 86400 is that instant itself.
     */
    private var mCurrentValue: Int = 0
    /**
     * Seconds since midnight of mCurrentTimeCalendar in its current time zone, recomputed when the
     * clip list response sets the device time zone.
     */
    private var mCurrentTimeValue: Int = 0

    internal var mIsVideoEnd = false

    private val P2P_RECORDED_VIDEO_CONTROL_PLAY = "play"
    private val P2P_RECORDED_VIDEO_CONTROL_STOP = "stop"
    private val P2P_RECORDED_VIDEO_CONTROL_PAUSE = "pause"
    private val P2P_RECORDED_VIDEO_CONTROL_RESUME = "resume"
    /**
     * Clip ranges on the same 0–86399 axis as mCurrentValue. They are replaced only when a fetched
     * list has at least one valid entry.
     */
    internal var mRecordList: ArrayList<TimeRuleView.TimePart> = ArrayList()
    /**
     * Time zone ID from the clip list response. It stays empty until that response arrives.
     */
    private var mTimeZone = ""
    /**
     * Captured once when the fragment is constructed and never advanced, so the timeline window
     * and every date conversion stay anchored to that instant.
     */
    private val mCurrentTimeCalendar = Calendar.getInstance()
    internal var mTotalSessionTimeSecs: Int = 0

    /**
     * Last control command the server accepted ("play", "pause", "resume" or "stop"), or empty
     * before any. backKeyPressed asks for confirmation only when it is "play".
     */
    internal var mStatus = ""
    private var isPlayed = false

    internal lateinit var mAlertDialog: AlertDialog

    var mDeviceZone: String? = null
    var mDeviceArea: String? = null
    var mVDPMac: String? = null

    /**
     * Requires the host activity to be a SingleFragmentActivity, since the cast throws otherwise.
     * mDeviceArea and mDeviceZone must be set before this runs, or no camera lookup or clip
     * request happens.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        (activity as SingleFragmentActivity).hideToolbar(true)

        val view = inflater.inflate(R.layout.fragment_p2p_playback, container, false)

        mRuleView = view.findViewById(R.id.trv_time)
        mLeftTimeDateTV = view.findViewById(R.id.text_left_date)
        mRightTimeDateTV = view.findViewById(R.id.text_right_date)
        val formater = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        mLeftTimeDateTV.text = formater.format(mCurrentTimeCalendar.time)
        mRightTimeDateTV.text = formater.format(mCurrentTimeCalendar.time)

        mLeftTimeTV = view.findViewById(R.id.text_left_time)
        mRightTimeTV = view.findViewById(R.id.text_right_time)
        mCurrentTimeTV = view.findViewById(R.id.tv_time)
        mQuarterLeftTimeTV = view.findViewById(R.id.tv_time_left)
        mQuarterRightTimeTV = view.findViewById(R.id.tv_time_right)

        mSurfaceView = view.findViewById(R.id.surface_view)
        mLoadingView = view.findViewById(R.id.loadingAnimation)

        // findIPCam must run before getRecordVideoTime, because the request reads the MAC of the
        // camera it stores in mDevice.
        if (mDeviceArea != null && mDeviceZone != null) {
            if (DevicesCenter.getInstace().getIPCamDevices().size != 0) {
                findIPCam()
                getRecordVideoTime()
            }
        }

        // Seconds since midnight, e.g. 10:30:15 gives 36000 + 1800 + 15 = 37815.
        mCurrentTimeValue = mCurrentTimeCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + mCurrentTimeCalendar.get(Calendar.MINUTE) * 60 + mCurrentTimeCalendar.get(Calendar.SECOND)

        mRuleView.setEnterTime(mCurrentTimeValue)
        mRuleView.setEnterSec(mCurrentTimeCalendar.get(Calendar.SECOND))
        mRuleView.setEnterMin(mCurrentTimeCalendar.get(Calendar.MINUTE))
        mCurrentTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue)
        // Before any scrolling, the labels show the window ending at the current time: the far
        // left is one getmBorderTime() span earlier and the quarter-left is half a span earlier.
        mQuarterLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue - (mRuleView.getmBorderTime() * 0.5).toInt())
        mQuarterRightTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue)
        mLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue - mRuleView.getmBorderTime().toInt())
        mRightTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue)
        mRuleView.setOnTimeChangedListener(object : TimeRuleView.OnTimeChangedListener {
            override fun onTimeChanged(value: Int) {
                // mCurrentTimeValue + value differs by exactly one day from the clock time of the
                // selected instant. With a start time of 10:00:00 (36000) and value 43200, the sum
                // is 79200 (22:00), which matches now minus 12 hours on the previous day.
                mCurrentTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue + value)
                // Near the ends of the axis, where the side label would fall outside the window,
                // it shows mCurrentTimeValue, the clock time at both ends of the 24-hour window.
                if (value > mRuleView.getmBorderTime().toInt()) {
                    mLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue + value - mRuleView.getmBorderTime().toInt())
                } else {
                    mLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue)
                }
                if (value < 60 * 60 * 24 - mRuleView.getmBorderTime().toInt()) {
                    mRightTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue + value + mRuleView.getmBorderTime().toInt())
                } else {
                    mRightTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue)
                }

                if (value > mRuleView.getmBorderTime().toInt() * 0.5) {
                    mQuarterLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue + value - (mRuleView.getmBorderTime() * 0.5).toInt())
                } else {
                    mQuarterLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue)
                }
                if (value < 60 * 60 * 24 - mRuleView.getmBorderTime().toInt() * 0.5) {
                    mQuarterRightTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue + value + (mRuleView.getmBorderTime() * 0.5).toInt())
                } else {
                    mQuarterRightTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue)
                }
                // Stored for the fling-stop check and for the date sent with play. setDayChange
                // then updates the date labels for the new position.
                mCurrentValue = value
                setDayChange(value)
            }
        })

        // Playback is requested only when scrolling comes to rest, not on every change, so one
        // drag sends at most one play.
        mRuleView.setOnFlingStopListener(object : TimeRuleView.OnFlingStopListener {
            override fun onFlingStopped() {

                // check if current value is within the video play list or not
                // don't send the video from server if there is no video in the time value
                for (i in 0 until mRecordList.size) {
                    val startTime = mRecordList[i].startTime
                    val endTime = mRecordList[i].endTime
                    // Clip bounds are inclusive. With clips [100,200] and [500,600], value 550
                    // fails at i=0 and matches at i=1, so the connection is checked. Value 300
                    // reaches the last clip without a match, so playback is paused and the
                    // no-video dialog appears. An empty list does nothing.
                    if (startTime <= mCurrentValue && mCurrentValue <= endTime) {
                        // to connect again if not playing video
                        if (mDevice != null) {
                            checkP2PConnection()
                            break
                        }
                    } else {
                        if (i == mRecordList.size - 1) {
                            if (mDevice!!.mSession != null) {
                                doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PAUSE, "")
                            }
                            if (!mAlertDialog.isShowing) {
                                showAlertDialog(R.string.v2_cm_sdplayback_no_video)
                            }

                            break
                        }
                    }
                }
            }
        })

        // Touches on the video surface go to the ruler, so dragging over the picture scrolls the
        // timeline too.
        mSurfaceView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return mRuleView.onTouchEvent(event)
            }
        })

        return view
    }

    /**
     * Shows the time limit dialog once the video play session has ended.
     */
    internal fun showVideoDone() {
        activity?.runOnUiThread {
            if (mIsVideoEnd) {
                if (mDevice!!.mSession != null) {
                    doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PAUSE, "")
                }
                showAlertDialog(R.string.v2_cm_sdplayback_time_limit_reached)
            }
        }
    }

    /**
     * Stops the post-play check timer, if one is running. It is called when the server accepts any
     * command other than play.
     */
    private fun cancelPlayVideoTimer() {
        if (videoTimer != null) {
            videoTimer!!.cancel()
            videoTimer = null
            LogUtils.d("climax.4secure", "[PlayBackDetailFragment] videoTimer canceled")
        }
    }

    /**
     * Computes the selected instant as mCurrentTimeCalendar minus (86400 - value) seconds, then
     * dates the labels 15 minutes either side. For value 82800 (one hour back), the left date is
     * from 1h15m back and the right from 45m back, so the two differ only near midnight.
     */
    private fun setDayChange(value: Int) {
        val currentCalendar = Calendar.getInstance()
        currentCalendar.time = mCurrentTimeCalendar.time
        currentCalendar.add(Calendar.SECOND, -(60 * 60 * 24 - value))
        val leftDateCalendar = Calendar.getInstance()
        leftDateCalendar.time = currentCalendar.time
        leftDateCalendar.add(Calendar.SECOND, -(60 * 15))
        val rightDateCalendar = Calendar.getInstance()
        rightDateCalendar.time = currentCalendar.time
        rightDateCalendar.add(Calendar.SECOND, 60 * 15)

        val formater = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        mLeftTimeDateTV.text = formater.format(leftDateCalendar.time)
        mRightTimeDateTV.text = formater.format(rightDateCalendar.time)
    }

    /**
     * Both timers and camera audio are stopped here. The timers start again only through
     * checkP2PConnection and a successful play response.
     */
    override fun onPause() {
        super.onPause()
        LogUtils.i("climax.4secure", "[PlayBackDetailFragment][onPause]")
        if (mUpdateTimer != null) {
            mUpdateTimer!!.cancel()
            mUpdateTimer = null
        }
        if (videoTimer != null) {
            videoTimer!!.cancel()
            videoTimer = null
        }
        if (mDevice != null) {
            mDevice!!.setTurnOnAudio(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.i("climax.4secure", "[PlayBackDetailFragment][onDestroy]")
    }

    /**
     * Cancels any earlier status timer so only one polls. The task runs at once and then every
     * second on a Timer thread, so UI work must be posted back to the main thread.
     */
    private fun startUpdateP2PStatusTimer() {
        if (mUpdateTimer != null) {
            mUpdateTimer!!.cancel()
            mUpdateTimer = null
        }
        mUpdateTimer = Timer()
        mUpdateTimer!!.schedule(object : TimerTask() {
            override fun run() {
                setUIStatusTextOnMainThread()
            }
        }, 0L, P2P_STATUS_REFRESH_PERIOD.toLong())
    }

    /**
     * Takes the first camera whose zone and area match the ones given to the fragment. If none
     * matches, mDevice keeps its previous value.
     */
    private fun findIPCam() {
        val ipcams = DevicesCenter.getInstace().getIPCamDevices()
        LogUtils.w("climax.4secure", "[PlayBackDetailFragment][findIPCam] ipcams size = " + ipcams.size)
        for (dev in ipcams) {
            if (dev.deviceData.zone == mDeviceZone && dev.deviceData.area == mDeviceArea) {
                mDevice = dev
                LogUtils.i("climax.4secure", "[PlayBackDetailFragment][onCreateView] found IPCAM device for area $mDeviceArea, zone $mDeviceZone")
                break
            }
        }
    }

    /**
     * A JSON error while adding the MAC is only logged, and the request is still sent. The spinner
     * started here is stopped by either listener.
     */
    private fun getRecordVideoTime() {
        val params = JSONObject()
        try {
            params.put("ipcam_mac", mDevice!!.getP2PMACID())
        } catch (e: JSONException) {
            LogUtils.d("climax.4secure", e.message!!)
        }

        mLoadingView!!.visibility = View.VISIBLE
        mLoadingView!!.startAnimation(UIHelper.getRotateAnimation())
        sendRESTCommand(HomePortalCommands.IPCAM_RECORD_VIDEO, GlobalInfo.sToken, params, RecordVideoTimeResponseListener(this, false), RecordVideoTimeErrorListener(this, false), false, null)
    }

    /**
     * Turns an axis value into the instant mCurrentTimeCalendar minus (86400 - timeValue) seconds,
     * rendered as UTC wall time in the form yyyy-MM-dd HH-mm-ss. The trips through strings keep
     * the same instant while dropping milliseconds, so the device-zone step does not change the
     * result. Value 86400 gives the anchor instant in UTC.
     */
    private fun formatCurrentTime(timeValue: Int): String {
        val time = 60 * 60 * 24 - timeValue
        val calendarNow = Calendar.getInstance()
        calendarNow.time = mCurrentTimeCalendar.time
        calendarNow.add(Calendar.SECOND, -time)

        val year = calendarNow.get(Calendar.YEAR)
        val month = calendarNow.get(Calendar.MONTH) + 1
        val day = calendarNow.get(Calendar.DAY_OF_MONTH)
        val hour = calendarNow.get(Calendar.HOUR_OF_DAY)
        val minute = calendarNow.get(Calendar.MINUTE)
        val second = calendarNow.get(Calendar.SECOND)
        val localTime = String.format("%d-%02d-%02d %02d-%02d-%02d", year, month, day, hour, minute, second)
        val localFormater = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault())
        var localDate: Date? = null
        try {
            localDate = localFormater.parse(localTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val userResult = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault())
        userResult.timeZone = TimeZone.getTimeZone(mTimeZone)
        val userTime = userResult.format(localDate)

        val userDate = userResult.parse(userTime)

        val outputResult = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault())
        outputResult.timeZone = TimeZone.getTimeZone("UTC")
        val s = outputResult.format(userDate)

        return s
    }

    /**
     * Maps a UTC timestamp (yyyy-MM-dd HH-mm-ss) to seconds after the start of the 24-hour window.
     * A clip beginning two hours before the anchor gives 86400 - 7200 = 79200. Times before the
     * window clamp to 0 and times after the anchor clamp to 86399.
     */
    @Throws(ParseException::class)
    private fun convertStringToTimeValue(date: String): Int {
        val formatterSource = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault())
        formatterSource.timeZone = TimeZone.getTimeZone("UTC")
        val dateFromUTC = formatterSource.parse(date)

        val calendar = Calendar.getInstance()
        calendar.time = dateFromUTC
        var result = 0

        val beginTime = Calendar.getInstance()
        beginTime.time = mCurrentTimeCalendar.time
        beginTime.add(Calendar.HOUR_OF_DAY, -24)

        val begin = beginTime.timeInMillis
        val end = mCurrentTimeCalendar.timeInMillis

        if (begin <= calendar.timeInMillis && calendar.timeInMillis <= end) {
            result = ((calendar.timeInMillis - beginTime.timeInMillis) / 1000).toInt()
        } else if (calendar.timeInMillis < begin) {
            result = 0
        } else if (calendar.timeInMillis > end) {
            result = 86399
        }
        return result
    }

    /**
     * Entries missing "begin" or "end" are skipped. A parse or JSON failure aborts the whole list.
     * The ruler and mRecordList change only if at least one clip was read; otherwise the retry
     * dialog is shown.
     */
    @Throws(ParseException::class, JSONException::class)
    private fun parseRecordList(jsonArray: JSONArray) {
        var begin = 0
        var end = 0
        val videolist = ArrayList<TimeRuleView.TimePart>()
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            if (jsonObject.has("begin") && jsonObject.has("end")) {
                val beginStr = jsonObject.getString("begin")
                begin = convertStringToTimeValue(beginStr)
                val endStr = jsonObject.getString("end")
                end = convertStringToTimeValue(endStr)
                val part = TimeRuleView.TimePart()
                part.startTime = begin
                part.endTime = end
                videolist.add(part)
            }
        }
        if (!videolist.isEmpty()) {
            mRecordList = videolist
            mRuleView.setTimePartList(videolist)
            showAlertDialog(R.string.v2_cm_sdplayback_drag_to_play)
        } else {
            showAlertDialog(R.string.v2_cm_sdplayback_get_list_error)
        }
    }

    /**
     * Turns audio on and starts status polling in every case. With an existing video connection,
     * play is sent directly, and only if the position changed since the last accepted command.
     * When idle or failed, the old channels are torn down and a new session is made, and polling
     * sends play once it connects. While a connect is already in progress, nothing else is
     * started.
     */
    private fun checkP2PConnection() {
        startUpdateP2PStatusTimer()

        mDevice!!.setTurnOnAudio(true)

        if (mDevice!!.isP2PIceVideoConnected || mDevice!!.isP2PIceAllConnected) {
            LogUtils.d("climax.4secure", "[PlayBackDetailFragment] onResume using original P2P session")
            if (mLastControlValue != mCurrentValue) {
                val date = formatCurrentTime(mCurrentValue)
                LogUtils.d("[PlayBackDeatilFragment] current select time = ", date)
                doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PLAY, date)
                // Read straight after queuing the request, so the session timer is reset even
                // before the server has answered.
                mDevice!!.mSession.resetTotalSessionTimeToZero()
            }

        } else if (!(mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_creation_starts) || mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_ice_audio_starts_connecting) || mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_ice_video_starts_connecting))) {
            // Start ICE ..
            mCount = 0

            LogUtils.d("climax.4secure", "[PlayBackDetailFragment][connectToDevice] onResume start new createNewP2PSession")
            mDevice!!.killChannels()
            mDevice!!.mCurrentStatus = ""
            mDevice!!.setP2PDeviceBad(false)
            mDevice!!.mCurrentStatus = UIHelper.getResString(R.string.v2_p2p_channel_creation_starts)

            mDevice!!.createNewP2PSessionWithoutListener(this, mSurfaceView, mDevice!!)

            // Show spinner when waiting for video to be displayed.
            mLoadingView!!.visibility = View.VISIBLE
            mLoadingView!!.startAnimation(UIHelper.getRotateAnimation())
        } else {
            LogUtils.d("climax.4secure", "[PlayBackDetailFragment][connectToDevice] trying connect to p2p ")
        }

    }

    /**
     * Runs each second. Each failure status opens the lost-connection dialog unless a dialog is
     * already showing, which stops a new dialog stacking on every tick. A busy camera gets the
     * no-connection message, whose OK finishes the activity.
     */
    private fun setUIStatusTextOnMainThread() {
        activity?.runOnUiThread {
            if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_creation_failed)) {
                if (!mAlertDialog.isShowing) {
                    showAlertDialog(R.string.v2_mg_cm_lost_connection_message)
                }
            } else if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_ice_video_audio_disconnected)) {
                if (!mAlertDialog.isShowing) {
                    showAlertDialog(R.string.v2_mg_cm_lost_connection_message)
                }
            } else if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_ice_video_fail_connected)) {
                if (!mAlertDialog.isShowing) {
                    showAlertDialog(R.string.v2_mg_cm_lost_connection_message)
                }
            } else if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_ice_audio_disconnected)) {
                if (!mAlertDialog.isShowing) {
                    showAlertDialog(R.string.v2_mg_cm_lost_connection_message)
                }
            } else if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_session_stopped)) {
                if (!mAlertDialog.isShowing) {
                    showAlertDialog(R.string.v2_mg_cm_lost_connection_message)
                }
            } else if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_cm_private_mode)) {
                if (!mAlertDialog.isShowing) {
                    showAlertDialog(R.string.v2_mg_cm_lost_connection_message)
                }
            } else if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_cm_busy)) {
                if (!mAlertDialog.isShowing) {
                    showAlertDialog(R.string.v2_mg_no_connection_error)
                }
            } else if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_ice_video_audio_connected)) {
                // Sends play only on the first connected tick after a new session and only if the
                // position changed. The counter stays at 0 when the position is unchanged, so a
                // later fling can still trigger play.
                if (mCount == 0) {
                    if (mLastControlValue != mCurrentValue) {
                        val date = formatCurrentTime(mCurrentValue)
                        LogUtils.d("[PlayBackDeatilFragment] current select time = ", date)
                        doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PLAY, date)
                        mCount++
                    }
                }

            } else if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_ice_video_connected)) {
                if (mCount == 0) {
                    if (mLastControlValue != mCurrentValue) {
                        val date = formatCurrentTime(mCurrentValue)
                        LogUtils.d("[PlayBackDeatilFragment] current select time = ", date)
                        doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PLAY, date)
                        mCount++
                    }
                }

            }
        }
    }

    /**
     * Builds a new dialog on each call and stores it in mAlertDialog, which the isShowing checks
     * elsewhere read. A cancel button appears only for the exit prompt and for the list error,
     * where it becomes Retry.
     */
    private fun showAlertDialog(message: Int) {
        val convertView = requireActivity().layoutInflater.inflate(R.layout.dialog_warning_message, null)
        val builder = AlertDialog.Builder(requireContext())

        builder.setView(convertView)

        val buttonOK = convertView.findViewById<Button>(R.id.ok_button)
        val buttonCancel = convertView.findViewById<Button>(com.garlenex.homeportal.us.R.id.cancel_button)
        val separator = convertView.findViewById<View>(R.id.separator_cancel)
        val text3Block = convertView.findViewById<View>(R.id.text3_block)
        val text3TextView = convertView.findViewById<TextView>(R.id.text3)
        text3Block.visibility = View.VISIBLE
        text3TextView.text = resources.getString(message)
        val tvTitle = convertView.findViewById<TextView>(R.id.title)
        val text2_block = convertView.findViewById<View>(R.id.text2_block)
        text2_block.visibility = View.GONE
        tvTitle.visibility = View.GONE

        if (message == R.string.v2_cm_sdplayback_exit) {
            buttonCancel.visibility = View.VISIBLE
            separator.visibility = View.VISIBLE
        }

        if (message == R.string.v2_cm_sdplayback_get_list_error) {
            buttonCancel.text = resources.getString(R.string.v2_retry)
            buttonCancel.visibility = View.VISIBLE
            separator.visibility = View.VISIBLE
        }

        mAlertDialog = builder.create()
        mAlertDialog.setCancelable(false)
        mAlertDialog.setCanceledOnTouchOutside(false)
        mDialogs.add(mAlertDialog)

        // Exit confirmation and lost connection tear down the session and close the screen. A list
        // error or no connection closes the screen without teardown. Other messages just close the
        // dialog.
        buttonOK.setOnClickListener {
            when (message) {
                R.string.v2_cm_sdplayback_exit, R.string.v2_mg_cm_lost_connection_message -> {
                    afterSendingHangup()
                }

                R.string.v2_cm_sdplayback_get_list_error, R.string.v2_mg_no_connection_error -> {
                    finishCurrentActivity()
                }

                R.string.v2_cm_sdplayback_no_video -> {
                    mAlertDialog.dismiss()
                }

                else -> {
                    mAlertDialog.dismiss()
                }
            }
        }
        buttonCancel.setOnClickListener {
            // Retry fetches the clip list again. Its spinner and the next dialog come from the
            // request's own listeners.
            if (message == R.string.v2_cm_sdplayback_get_list_error) {
                getRecordVideoTime()
                mAlertDialog.dismiss()
            } else {
                mAlertDialog.dismiss()
            }
        }
        mAlertDialog.show()
    }

    /**
     * isPlayed is set for every command before the request is sent. date_time is added only for
     * play, in the UTC format made by formatCurrentTime. The command is passed to the response
     * listener so it knows which state to record.
     */
    fun doRecordedVideoControl(command: String, date: String) {
        isPlayed = true
        val params = JSONObject()
        try {
            params.put("ipcam_mac", mDevice!!.getP2PMACID())
            params.put("p2p_channel", mDevice!!.mSession.mChannel)
            params.put("command", command)
            if (command == P2P_RECORDED_VIDEO_CONTROL_PLAY) {
                params.put("date_time", date)
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.IPCAM_RECORD_VIDEO_CONTROL, GlobalInfo.sToken, params, RecordedVideoControlResponseListener(this, false, command), RecordedVideoControlErrorListener(this, false), false, null)
    }

    /**
     * Stops status polling, closes the camera channels, clears the device flags and status text so
     * a later screen starts fresh, then finishes the activity.
     */
    private fun afterSendingHangup() {
        stopP2PupdateTimerAndMJPG()

        mDevice!!.killChannels()
        mDevice!!.setP2PDeviceBad(false)
        mDevice!!.setEnterFullView(false)
        mDevice!!.mCurrentStatus = ""

        finishCurrentActivity()
    }

    private fun stopP2PupdateTimerAndMJPG() {
        if (mUpdateTimer != null) {
            mUpdateTimer!!.cancel()
            mUpdateTimer = null
        }
    }

    /**
     * Confirms before leaving only while the last accepted command was play. Otherwise it tears
     * down and exits at once.
     */
    fun backKeyPressed() {
        if (mStatus == P2P_RECORDED_VIDEO_CONTROL_PLAY) {
            showAlertDialog(R.string.v2_cm_sdplayback_exit)
        } else {
            afterSendingHangup()
        }
    }

    //********************************************************************************************
    private class RecordVideoTimeResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * Acts only on a true "result" with a "data" object. The clip list is parsed first, then
         * the device time zone is applied. If "timezone" is missing, the exception is caught after
         * the list has been shown, and the times are not recomputed.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val recordVideoTimeFragment = referencedFragment as PlayBackDetailFragment

            val result = responseJsonObject.has("result")

            try {
                if (result) {
                    val resultValue = responseJsonObject.getBoolean("result")
                    if (resultValue) {
                        if (responseJsonObject.has("data")) {
                            val data = responseJsonObject.getJSONObject("data")
                            val s = data.toString()

                            LogUtils.d("[PlaBackDetailFragment] data =", s)
                            if (data != null) {
                                UIHelper.stopAnimation(recordVideoTimeFragment.mLoadingView)
                                recordVideoTimeFragment.mLoadingView!!.visibility = View.INVISIBLE

                                val jsonArray = data.getJSONArray("video")
                                recordVideoTimeFragment.parseRecordList(jsonArray)

                                val timeZone = data.getString("timezone")
                                recordVideoTimeFragment.mTimeZone = timeZone
                                // An empty zone falls back to the phone's default. The anchor
                                // instant itself is unchanged; only the hour, minute and second
                                // read from it shift.
                                if (recordVideoTimeFragment.mTimeZone != "") {
                                    recordVideoTimeFragment.mCurrentTimeCalendar.timeZone = TimeZone.getTimeZone(recordVideoTimeFragment.mTimeZone)
                                } else {
                                    recordVideoTimeFragment.mCurrentTimeCalendar.timeZone = TimeZone.getDefault()
                                }

                                // The labels are recomputed in the device's zone. A phone at 10:00
                                // with a device two hours behind gives 8:00, i.e. 28800.
                                recordVideoTimeFragment.mCurrentTimeValue = recordVideoTimeFragment.mCurrentTimeCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + recordVideoTimeFragment.mCurrentTimeCalendar.get(Calendar.MINUTE) * 60 + recordVideoTimeFragment.mCurrentTimeCalendar.get(Calendar.SECOND)

                                recordVideoTimeFragment.mRuleView.setEnterTime(recordVideoTimeFragment.mCurrentTimeValue)
                                recordVideoTimeFragment.mRuleView.setEnterSec(recordVideoTimeFragment.mCurrentTimeCalendar.get(Calendar.SECOND))
                                recordVideoTimeFragment.mRuleView.setEnterMin(recordVideoTimeFragment.mCurrentTimeCalendar.get(Calendar.MINUTE))
                                recordVideoTimeFragment.mCurrentTimeTV.text = TimeRuleView.formatTimeHHmmss(recordVideoTimeFragment.mCurrentTimeValue)
                                recordVideoTimeFragment.mQuarterLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(recordVideoTimeFragment.mCurrentTimeValue - (recordVideoTimeFragment.mRuleView.getmBorderTime() * 0.5).toInt())
                                recordVideoTimeFragment.mQuarterRightTimeTV.text = TimeRuleView.formatTimeHHmmss(recordVideoTimeFragment.mCurrentTimeValue)
                                recordVideoTimeFragment.mLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(recordVideoTimeFragment.mCurrentTimeValue - recordVideoTimeFragment.mRuleView.getmBorderTime().toInt())
                                recordVideoTimeFragment.mRightTimeTV.text = TimeRuleView.formatTimeHHmmss(recordVideoTimeFragment.mCurrentTimeValue)
                            }

                        }

                    } else {
                        UIHelper.stopAnimation(recordVideoTimeFragment.mLoadingView)
                        recordVideoTimeFragment.mLoadingView!!.visibility = View.INVISIBLE
                        recordVideoTimeFragment.showAlertDialog(R.string.v2_cm_sdplayback_get_list_error)
                    }

                }
            } catch (e: Exception) {
                Helper.logExecptionStackTrace(e)
            }

        }
    }

    /**
     * A network or server failure ends the spinner and offers the same retry dialog as an empty
     * list.
     */
    private class RecordVideoTimeErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.IPCAM_RECORD_VIDEO) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val recordVideoTimeFragment = referencedFragment as PlayBackDetailFragment

            VolleyClient.handleVolleyClientError(HomePortalCommands.IPCAM_RECORD_VIDEO, volleyError)

            UIHelper.stopAnimation(recordVideoTimeFragment.mLoadingView)
            recordVideoTimeFragment.mLoadingView!!.visibility = View.INVISIBLE

            recordVideoTimeFragment.showAlertDialog(R.string.v2_cm_sdplayback_get_list_error)
        }
    }

    //********************************************************************************************

    private class RecordedVideoControlResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, var mCommand: String) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        /**
         * Only an accepted command changes state: the position is recorded in mLastControlValue
         * and mStatus follows the command. The spinner is hidden only once ICE video is connected,
         * so it keeps spinning while the session is still being set up.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val controlFragment = referencedFragment as PlayBackDetailFragment
            if (result) {
                controlFragment.mLastControlValue = controlFragment.mCurrentValue
                if (mCommand == controlFragment.P2P_RECORDED_VIDEO_CONTROL_PLAY) {
                    controlFragment.mStatus = controlFragment.P2P_RECORDED_VIDEO_CONTROL_PLAY
                } else if (mCommand == controlFragment.P2P_RECORDED_VIDEO_CONTROL_PAUSE) {
                    controlFragment.mStatus = controlFragment.P2P_RECORDED_VIDEO_CONTROL_PAUSE
                } else if (mCommand == controlFragment.P2P_RECORDED_VIDEO_CONTROL_RESUME) {
                    controlFragment.mStatus = controlFragment.P2P_RECORDED_VIDEO_CONTROL_RESUME
                } else if (mCommand == controlFragment.P2P_RECORDED_VIDEO_CONTROL_STOP) {
                    controlFragment.mStatus = controlFragment.P2P_RECORDED_VIDEO_CONTROL_STOP
                }
                if (controlFragment.mDevice!!.isP2PIceVideoConnected) {
                    UIHelper.stopAnimation(controlFragment.mLoadingView)
                    controlFragment.mLoadingView!!.visibility = View.INVISIBLE
                }
                // A new play clears both session time counters and restarts videoTimer, with a
                // first run after 10000 ms and then one every SEC_PERIODIC_CHECK_PERIOD ms. Any
                // other accepted command stops that timer.
                if (mCommand == controlFragment.P2P_RECORDED_VIDEO_CONTROL_PLAY) {
                    controlFragment.mTotalSessionTimeSecs = 0
                    if (controlFragment.mDevice!!.mSession != null) {
                        controlFragment.mDevice!!.mSession.resetTotalSessionTimeToZero()
                    }

                    if (controlFragment.videoTimer != null) {
                        controlFragment.videoTimer!!.cancel()
                        controlFragment.videoTimer = null
                    }
                    if (controlFragment.videoTimer == null) {
                        controlFragment.videoTimer = Timer()
                        LogUtils.d("climax.4secure", "[PlayBackDetailFragment] videoTimer will start in " + controlFragment.SEC_PERIODIC_CHECK_PERIOD + " secs")
                        controlFragment.videoTimer!!.schedule(PlayBackDetailFragmentRecordedVideoControlResponseListenerOnResponseExecuteClosure(controlFragment), 10000L, controlFragment.SEC_PERIODIC_CHECK_PERIOD)
                    }
                } else {
                    controlFragment.cancelPlayVideoTimer()
                }
            }
        }

    }

    /**
     * On failure only the spinner stops. mStatus and mLastControlValue keep their old values, so
     * flinging to the same position later sends play again.
     */
    private class RecordedVideoControlErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.IPCAM_RECORD_VIDEO) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val recordedVideoControlFragment = referencedFragment as PlayBackDetailFragment

            VolleyClient.handleVolleyClientError(HomePortalCommands.IPCAM_RECORD_VIDEO_CONTROL, volleyError)

            UIHelper.stopAnimation(recordedVideoControlFragment.mLoadingView)
            recordedVideoControlFragment.mLoadingView!!.visibility = View.INVISIBLE

        }
    }

    companion object {

        /**
         * Takes no arguments. The caller sets mDeviceArea and mDeviceZone on the returned instance
         * before its view is created.
         */
        fun newInstance(): PlayBackDetailFragment {
            return PlayBackDetailFragment()
        }
    }

}
