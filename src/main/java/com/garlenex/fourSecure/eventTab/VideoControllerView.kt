/*
 * Builds its bar in code and drives a player only through the MediaPlayerControl it is given.
 * setAnchorView must come before show: show adds the view to the anchor, hide removes it, and
 * without an anchor both do nothing. One main-thread Handler runs two callbacks: a delayed hide,
 * and a progress refresh that repeats about once a second while the bar is showing, the player is
 * playing and no drag is in progress. Button clicks and the end of a drag restart the three-second
 * hide timer.
 */
package com.garlenex.fourSecure.eventTab

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import java.util.Locale

// Play/pause, seek bar, times and full-screen button laid over a video's container
class VideoControllerView(context: Context) : FrameLayout(context) {

    /**
     * Positions and durations are read as milliseconds. getBufferPercentage is read as 0 to 100
     * and scaled by ten onto the 0–1000 seek bar.
     */
    interface MediaPlayerControl {
        fun start()
        fun pause()
        fun getDuration(): Int
        fun getCurrentPosition(): Int
        fun seekTo(pos: Int)
        fun isPlaying(): Boolean
        fun getBufferPercentage(): Int
        fun canPause(): Boolean
        fun canSeekBackward(): Boolean
        fun canSeekForward(): Boolean
        fun isFullScreen(): Boolean
        fun toggleFullScreen()
    }

    private var mPlayer: MediaPlayerControl? = null
    private var mAnchor: ViewGroup? = null
    private val mRoot: LinearLayout = LinearLayout(context)
    private val mPauseButton = ImageButton(context)
    private val mFullscreenButton = ImageButton(context)
    private val mProgress = SeekBar(context)
    private val mCurrentTime = TextView(context)
    private val mEndTime = TextView(context)
    /**
     * True while the thumb is held; setProgress then leaves the bar alone, so the refresh does not
     * fight the finger.
     */
    private var mDragging = false
    private val mHandler = Handler(Looper.getMainLooper())

    var isShowing = false
        private set

    private val mHideRunnable = Runnable { hide() }
    private val mProgressRunnable = object : Runnable {
        override fun run() {
            val pos = setProgress()
            if (!mDragging && isShowing && mPlayer?.isPlaying() == true) {
                // Runs again at the next whole second of playback: at position 12345 the delay is
                // 1000 - 345 = 655 ms.
                mHandler.postDelayed(this, (1000 - pos % 1000).toLong())
            }
        }
    }

    init {
        mRoot.orientation = LinearLayout.HORIZONTAL
        mRoot.gravity = Gravity.CENTER_VERTICAL
        mPauseButton.setOnClickListener {
            doPauseResume()
            show(DEFAULT_TIMEOUT)
        }
        mFullscreenButton.setImageResource(android.R.drawable.ic_menu_crop)
        mFullscreenButton.setOnClickListener {
            mPlayer?.toggleFullScreen()
            updateFullScreen()
            show(DEFAULT_TIMEOUT)
        }
        mProgress.max = 1000
        mProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(bar: SeekBar) {
                // One hour, so the bar stays up for the whole drag.
                show(3600000)
                mDragging = true
                mHandler.removeCallbacks(mProgressRunnable)
            }

            override fun onProgressChanged(bar: SeekBar, progress: Int, fromuser: Boolean) {
                val player = mPlayer ?: return
                // setProgress also fires this callback; only moves made by the user seek the
                // player.
                if (!fromuser) return
                // Long arithmetic keeps duration times 1000 from overflowing Int; with duration
                // 90000 and progress 250, the player seeks to 22500.
                val newposition = player.getDuration().toLong() * progress / 1000L
                player.seekTo(newposition.toInt())
                mCurrentTime.text = stringForTime(newposition.toInt())
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                mDragging = false
                setProgress()
                updatePausePlay()
                show(DEFAULT_TIMEOUT)
                // Restarts the refresh loop that onStartTrackingTouch stopped.
                mHandler.post(mProgressRunnable)
            }
        })
        mRoot.addView(mPauseButton)
        mRoot.addView(mCurrentTime)
        // Width 0 with weight 1 lets the seek bar take whatever room the other views leave.
        mRoot.addView(mProgress, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        mRoot.addView(mEndTime)
        mRoot.addView(mFullscreenButton)
    }

    fun setMediaPlayer(player: MediaPlayerControl) {
        mPlayer = player
        updatePausePlay()
        updateFullScreen()
    }

    // The controller is laid at the bottom of the anchor (the video's container)
    fun setAnchorView(view: ViewGroup) {
        mAnchor = view
        // Clearing first keeps mRoot from being added a second time when the anchor is set again.
        removeAllViews()
        addView(mRoot, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun show() {
        show(DEFAULT_TIMEOUT)
    }

    fun show(timeout: Int) {
        // Without an anchor, nothing is shown.
        val anchor = mAnchor ?: return
        // Only the first show attaches the bar; later calls just refresh it and restart the hide
        // timer.
        if (!isShowing) {
            setProgress()
            mPauseButton.requestFocus()
            anchor.addView(this, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            isShowing = true
        }
        updatePausePlay()
        updateFullScreen()
        mHandler.post(mProgressRunnable)
        // Only the latest timeout counts; a timeout of 0 keeps the bar up until hide is called.
        mHandler.removeCallbacks(mHideRunnable)
        if (timeout != 0) {
            mHandler.postDelayed(mHideRunnable, timeout.toLong())
        }
    }

    fun hide() {
        val anchor = mAnchor ?: return
        anchor.removeView(this)
        mHandler.removeCallbacks(mProgressRunnable)
        isShowing = false
    }

    override fun setEnabled(enabled: Boolean) {
        mPauseButton.isEnabled = enabled
        mFullscreenButton.isEnabled = enabled
        // With no player set the seek bar is enabled; with a player, only if it can seek forward.
        mProgress.isEnabled = enabled && mPlayer?.canSeekForward() != false
        super.setEnabled(enabled)
    }

    private fun setProgress(): Int {
        val player = mPlayer ?: return 0
        if (mDragging) return 0
        val position = player.getCurrentPosition()
        val duration = player.getDuration()
        // Position 30000 of 120000 gives 250; a zero duration leaves the bar where it was.
        if (duration > 0) {
            mProgress.progress = (1000L * position / duration).toInt()
        }
        mProgress.secondaryProgress = player.getBufferPercentage() * 10
        mEndTime.text = stringForTime(duration)
        mCurrentTime.text = stringForTime(position)
        return position
    }

    private fun stringForTime(timeMs: Int): String {
        // 3725000 ms gives 3725 s and "1:02:05"; 65000 ms gives "01:05".
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        return if (hours > 0)
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        else
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }

    private fun updatePausePlay() {
        val player = mPlayer ?: return
        mPauseButton.setImageResource(if (player.isPlaying()) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }

    private fun updateFullScreen() {
        val player = mPlayer ?: return
        mFullscreenButton.isSelected = player.isFullScreen()
    }

    private fun doPauseResume() {
        val player = mPlayer ?: return
        if (player.isPlaying()) {
            player.pause()
        } else {
            player.start()
        }
        updatePausePlay()
    }

    companion object {
        private const val DEFAULT_TIMEOUT = 3000
    }
}
