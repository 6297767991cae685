/*
 * Shows one event's time, description and area or user text, and shows its media in one of three
 * ways. If the event has video, the first video streams into a SurfaceView with a
 * VideoControllerView overlay; if it has images, the JPEG list is paged with Picasso; otherwise
 * the media block is hidden. A download button passes the current media URL to the system
 * DownloadManager. For video, the SurfaceHolder callback drives the player: surfaceCreated builds
 * and prepares a MediaPlayer, onPrepared starts it and attaches the controller, and
 * surfaceDestroyed, onError and onDestroy release it. The fragment is itself the controller's
 * MediaPlayerControl, switches between portrait and landscape full-screen layouts, and sends an
 * EVENT_READ command on each onCreateView.
 */
package com.garlenex.fourSecure.eventTab

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Event
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

const val REQUEST_EXTERNAL_STORAGE = 0

/**
 * Implementing the MediaPlayer listeners and MediaPlayerControl here lets one object both receive
 * the player's callbacks and answer the controller's queries, all against the single mMediaPlayer
 * field.
 */
class EventDetailFragment:PollingCommandFragment(), MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
 MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, VideoControllerView.MediaPlayerControl
{
    private lateinit var mEvent:Event
    private lateinit var mDateTextView:TextView
    private lateinit var mNameTextView:TextView
    private lateinit var mAreaTextView:TextView
    private lateinit var mImageView:ImageView
    private lateinit var mCallButton: ImageView
    private lateinit var mEmailButton: ImageView
    private lateinit var mMediaBlock:View
    private lateinit var mSurfaceView:SurfaceView
    private lateinit var mSurfaceHolder: SurfaceHolder
    private lateinit var mLoadingView:ImageView
    // Portrait height of the media block, saved when entering full screen and restored when
    // leaving it.
    private var mMediaBlockHeight: Int = 0
    private lateinit var mButtonPrev:ImageView
    private lateinit var mButtonNext:ImageView
    // Null until surfaceCreated and set back to null by every release path, so each control method
    // checks it before use.
    private var mMediaPlayer: MediaPlayer? = null
    private var mVideoControllerView: VideoControllerView? = null
    // Set only in onPrepared; start() and onPause act only once it is true, because MediaPlayer
    // rejects start/pause before preparation completes.
    private var mPrepared = false
    private var mBufferPercentage: Int = 0
    // True while the portrait layout is shown: setFullScreen goes to landscape when this is true
    // and then sets it false, and the reverse.
    private var mFullScreen: Boolean = true
    private lateinit var mViewGroup: ViewGroup
    private lateinit var mSeparator: View
    // Nullable casts with safe calls in setFullScreen, so a flavor layout may omit these two
    // views.
    private var mInfoPartLayout: RelativeLayout? = null
    private var mCallGroup: RelativeLayout? = null
    // Index into mJpg_list of the image on screen; the image download button reads it too.
    private var mCurrentBitmapIndex:Int = 0
    private lateinit var mDownloadButton: ImageButton

    // Also writes the event into a fresh arguments Bundle (dropping any earlier arguments) so
    // onCreateView can restore it when the fragment is recreated without this call.
    fun setEvent(event:Event) {
        mEvent = event
        arguments = Bundle().apply { putSerializable("event", event) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?{
        // Prefers the event from arguments and falls back to the field; if neither was ever set,
        // reading the lateinit field throws UninitializedPropertyAccessException.
        mEvent = arguments?.getSerializable("event") as? Event ?: mEvent
        val activity = activity as AppCompatActivity
        if (activity.supportActionBar != null) {
            activity.supportActionBar!!.setTitle(R.string.v2_hd_event)
        }

        // The layout comes from the build flavor; every findViewById below expects its ids to be
        // present in that layout.
        val v = inflater.inflate(FlavorFactory.getFlavorInstance().eventDetailFragmentLayoutResourceID(),
            container, false)

        mImageView = v.findViewById(R.id.image_view) as ImageView
        mCallButton = v.findViewById(R.id.call_image_view) as ImageView
        mEmailButton = v.findViewById(R.id.email_image_view) as ImageView
        mMediaBlock = v.findViewById(R.id.media_block)
        mSurfaceView = v.findViewById(R.id.surface_view) as SurfaceView
        mSurfaceHolder = mSurfaceView.holder
        mDateTextView = v.findViewById(R.id.date_text_view) as TextView
        mNameTextView = v.findViewById(R.id.name_text_view) as TextView
        mAreaTextView = v.findViewById(R.id.area_zone_text_view) as TextView
        mLoadingView = v.findViewById(R.id.loadingAnimation) as ImageView
        mButtonNext = v.findViewById(R.id.next_image)
        mButtonPrev = v.findViewById(R.id.prev_image)
        mViewGroup = v.findViewById<ViewGroup>(R.id.videoSurfaceContainer)
        mInfoPartLayout = v.findViewById(R.id.info_part) as RelativeLayout?
        mCallGroup = v.findViewById(R.id.callgroup) as RelativeLayout?
        mSeparator = v.findViewById(R.id.separator)
        mDownloadButton = v.findViewById(R.id.downloadButton) as ImageButton

        // Views must be bound before these run, since both write to the fields assigned above.
        initEventDetails()
        initButtons()
        // Video takes precedence: an event with both video and images shows only the video.
        if (this.mEvent.hasVideo()) {
            // The player's lifetime follows the surface: each time the surface is recreated,
            // surfaceCreated prepares the first video again from the beginning.
            mSurfaceHolder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                    LogUtils.d("climax.4secure", "surfaceCreated")
                    initMediaPlayerFromNull()
                }

                override fun surfaceChanged(
                    surfaceHolder: SurfaceHolder,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
                    if (mMediaPlayer != null) {
                        LogUtils.d("climax.4secure", "surfaceDestroyed; ")
                        mMediaPlayer!!.reset()
                        mMediaPlayer!!.release()
                        mMediaPlayer = null
                    }
                }
            })

            // Taps toggle the controller only after onPrepared has created it; earlier taps do
            // nothing.
            mSurfaceView.setOnClickListener { view ->
                if (mPrepared && !(mVideoControllerView == null)) {
                    if (mVideoControllerView!!.isShowing) {
                        mVideoControllerView!!.hide()
                    } else {
                        mVideoControllerView!!.show()
                    }
                }
            }
            mDownloadButton.visibility = View.VISIBLE
            // The first tap without permission only requests it and downloads nothing, so the user
            // taps again after granting. The URL also serves as the file name, and
            // downloadToSDCard keeps only its last path segment.
            mDownloadButton.setOnClickListener { view ->
                if (storagePermitted(activity) && isExternalStorageWritable()) {
                    downloadToSDCard(
                        mEvent.mVideo_list!![0],
                        mEvent.mVideo_list!![0]
                    )
                }
            }
        } else if (mEvent.hasImage()) {
            // Image mode reuses the media block, showing the ImageView in place of the video
            // surface.
            mImageView.visibility = View.VISIBLE
            mSurfaceView.visibility = View.INVISIBLE
            mCurrentBitmapIndex = 0
            fetchImage(mCurrentBitmapIndex)
            // Paging buttons are wired only for two or more images; with three, Next goes 0→1→2
            // and hides at 2, while Prev hides again on returning to 0.
            if (mEvent.mJpg_list!!.size > 1) {
                mButtonNext.visibility = View.VISIBLE
                mButtonPrev.setOnClickListener { view ->
                    mCurrentBitmapIndex--
                    fetchImage(mCurrentBitmapIndex)
                    if (mCurrentBitmapIndex == 0) {
                        mButtonPrev.visibility = View.INVISIBLE
                    }
                    mButtonNext.visibility = View.VISIBLE
                }
                mButtonNext.setOnClickListener { view ->
                    mCurrentBitmapIndex++
                    fetchImage(mCurrentBitmapIndex)
                    if (mCurrentBitmapIndex == mEvent.mJpg_list!!.size-1) {
                        mButtonNext.visibility = View.INVISIBLE
                    }
                    mButtonPrev.visibility = View.VISIBLE
                }
            }
            mDownloadButton.visibility = View.VISIBLE
            mDownloadButton.setOnClickListener { view ->
                if (storagePermitted(activity) && isExternalStorageWritable()) {
                    downloadToSDCard(
                        mEvent.mJpg_list!![mCurrentBitmapIndex],
                        mEvent.mJpg_list!![mCurrentBitmapIndex]
                    )
                }
            }
        } else {
            // Events with no media lose the whole media block and the download option.
            mMediaBlock.visibility = View.GONE
            mDownloadButton.visibility = View.GONE
        }
        // Sent on every view creation, after the UI is set up, with no dependency on the media
        // branch taken.
        doEventRead()
        return v
    }

    // Returns true only when both read and write storage are granted. Otherwise it asks for both
    // with request code 0 and returns false at once, without waiting for the user's answer.
    private fun storagePermitted(activiy: Activity): Boolean {
        val access_permission = ActivityCompat.checkSelfPermission(
            activiy, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val writePermission = ActivityCompat.checkSelfPermission(
            activiy, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        if (access_permission == PackageManager.PERMISSION_GRANTED
            && writePermission == PackageManager.PERMISSION_GRANTED) {
            return true
        } else {
            ActivityCompat.requestPermissions(
                activiy, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), 0
            )

            return false
        }
    }

    // Only MEDIA_MOUNTED passes; a read-only or removed volume returns false, and the download
    // click is then ignored silently.
    private fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    // Any exception while building or enqueueing the request shows a cancellable "download failed"
    // dialog, tracked in mDialogs, instead of crashing.
    private fun downloadToSDCard(DownloadUrl: String, fileName: String) {
        try {
            val manager =
                requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadUri = Uri.parse(DownloadUrl)
            val request = DownloadManager.Request(downloadUri)
            // The title is the text after the last '/': "a/b/clip.mp4" gives "clip.mp4", and a
            // string with no '/' is kept whole because lastIndexOf returns -1, which becomes index
            // 0.
            val Title = fileName.substring(fileName.lastIndexOf('/') + 1)
            request.setTitle(Title)
            // Date and name text are concatenated with no separator to form the notification
            // description.
            request.setDescription(mDateTextView.text.toString() + mNameTextView.text.toString())
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, Title
            )

            val myDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Makes sure the public Downloads directory exists before DownloadManager writes into
            // it.
            myDir.mkdir()

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or
                DownloadManager.Request.NETWORK_MOBILE)
            request.setAllowedOverRoaming(false)
            request.allowScanningByMediaScanner()
            request.setVisibleInDownloadsUi(true)
            // Enqueue returns immediately; the transfer and its completion notification are
            // handled by the system service, not this fragment.
            manager.enqueue(request)

        } catch (e: Exception) {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(R.string.v2_mg_download_failed)
            builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
            builder.setOnCancelListener { }
            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            mDialogs.add(dialog)
            dialog.show()
            e.printStackTrace()
        }
    }

    private fun initEventDetails() {
        mDateTextView.text = mEvent.mTime
        mNameTextView.text = mEvent.mCidTrans
        // With a non-empty area and a flavor that shows areas, area "Zone 1" and user "User 2"
        // give "Zone 1 / User 2"; otherwise only the user text is shown.
        val area: String = if (mEvent.mAreaTrans != "") {
            when (FlavorFactory.getFlavorInstance().isShowAreaType()) {
                true -> mEvent.mAreaTrans + " / " + mEvent.mUserTrans
                false -> mEvent.mUserTrans
            }
        } else {
            mEvent.mUserTrans
        }
        mAreaTextView.text = area
    }

    // Creates and wires a player only when none exists, and shows the spinner only then; it always
    // sets the surface and the first video URL and starts async preparation, which ends in
    // onPrepared or onError.
    private fun initMediaPlayerFromNull() {
        LogUtils.d("climax.4secure", "initMediaPlayerFromNull(); ")
        mImageView.visibility = View.INVISIBLE
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer()
            mMediaPlayer!!.setOnErrorListener(this)
            mMediaPlayer!!.setOnPreparedListener(this)
            mMediaPlayer!!.setOnBufferingUpdateListener(this)
            mMediaPlayer!!.setOnCompletionListener(this)
            mMediaPlayer!!.setScreenOnWhilePlaying(true)

            mBufferPercentage = 0
            mPrepared = false
            mLoadingView.setVisibility(View.VISIBLE)
            mLoadingView.startAnimation(UIHelper.getRotateAnimation())
        }

        mMediaPlayer!!.setSurface(mSurfaceHolder.surface)
        try {
            // If setDataSource fails, the method logs and returns without preparing, so the player
            // stays idle and any spinner started above keeps turning.
            mMediaPlayer!!.setDataSource(mEvent.mVideo_list!![0])
        } catch (e: Exception) {
            Helper.logExecptionStackTrace(e)
            return
        }
        mMediaPlayer!!.prepareAsync()

        // 指定撥放的聲音
        mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
    }

    // Runs once preparation finishes: starts playback, stops the spinner, and builds a new
    // controller anchored to the video container. Any failure, including a detached fragment
    // making context!! throw, is caught and only logged.
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        LogUtils.d("climax.4secure", "onPrepared mMediaPlayer.start(); ")
        try {
            mPrepared = true
            mMediaPlayer!!.start()
            mLoadingView.setVisibility(View.INVISIBLE)
            UIHelper.stopAnimation(mLoadingView)
            // A new controller is built per preparation, so a recreated surface replaces the one
            // held from the previous run.
            mVideoControllerView = VideoControllerView(context!!)
            mVideoControllerView!!.setMediaPlayer(this)
            mVideoControllerView!!.setAnchorView(mViewGroup)
            mVideoControllerView!!.show()
            mVideoControllerView!!.setEnabled(true)
        } catch (e: Exception) {
            Helper.logExecptionStackTrace(e)
        }

    }

    // Logs both codes, then releases the player and clears the field, so later controller calls
    // get the null defaults (0 or false). Returning true marks the error as handled, so
    // MediaPlayer does not also call onCompletion.
    override fun onError(mediaPlayer: MediaPlayer, extra: Int, what: Int): Boolean {
        when (what) {
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> LogUtils.e("Streaming Media", "MEDIA_ERROR_SERVER_DIED")
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> LogUtils.e("Streaming Media", "MEDIA_ERROR_TIMED_OUT")
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> LogUtils.e("Streaming Media", "MEDIA_ERROR_UNKNOWN")
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ->
                LogUtils.e("Streaming Media", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK")
            MediaPlayer.MEDIA_ERROR_IO -> LogUtils.e("Streaming Media", "MEDIA_ERROR_IO")
            MediaPlayer.MEDIA_ERROR_MALFORMED -> LogUtils.e("Streaming Media", "MEDIA_ERROR_MALFORMED")
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> LogUtils.e("Streaming Media", "MEDIA_ERROR_UNSUPPORTED")
        }

        when (extra) {
            MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> LogUtils.e("Streaming Media", "MEDIA_INFO_BAD_INTERLEAVING");
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> LogUtils.e("Streaming Media", "MEDIA_INFO_BUFFERING_END");
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> LogUtils.e("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
            MediaPlayer.MEDIA_INFO_METADATA_UPDATE -> LogUtils.e("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
            MediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> LogUtils.e("Streaming Media", "MEDIA_INFO_NOT_SEEKABLE");
            MediaPlayer.MEDIA_INFO_UNKNOWN -> LogUtils.e("Streaming Media", "MEDIA_INFO_UNKNOWN");
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> LogUtils.e("Streaming Media", "MEDIA_INFO_VIDEO_RENDERING_START");
            MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> LogUtils.e("Streaming Media", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
        }

        LogUtils.e("climax.4secure", "Media Player onError, what = $what, extra = $extra")
        mMediaPlayer!!.release()
        mMediaPlayer = null
        return true
    }

    // Pauses only a prepared, playing player; nothing here resumes it, so playback restarts only
    // through the controller or a new surface.
    override fun onPause() {
        super.onPause()
        if (mMediaPlayer != null && mPrepared) {
            if (mMediaPlayer!!.isPlaying) {
                LogUtils.d("climax.4secure", "onPause mMediaPlayer.pause(); ")
                mMediaPlayer!!.pause()
            }
        }
    }

    // Stops and releases a player that still exists. One already freed by surfaceDestroyed or
    // onError is skipped, and the spinner is then left as it is.
    override fun onDestroy() {
        super.onDestroy()
        if (mMediaPlayer != null) {
            LogUtils.d("climax.4secure", "onStop mMediaPlayer.stop() & release(); ")
            mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
            mMediaPlayer = null
            mLoadingView.setVisibility(View.INVISIBLE)
            UIHelper.stopAnimation(mLoadingView)
        }
    }

    // An index at or past the end of the list loads nothing; otherwise Picasso fetches the image
    // asynchronously into the shared ImageView.
    private fun fetchImage(index:Int) {
        if (index < mEvent.mJpg_list!!.size) {
            Picasso.with(context!!).load(mEvent.mJpg_list!![index]).into(mImageView)
        }
    }

    // "media" events map to the image or video request string, or to unknown. Any other type is
    // looked up as a string resource by name, e.g. type "x" reads "v2_cid_x", and a missing
    // resource gives an empty subject.
    private fun mapCIDCodeToEventDescription(event:Event):String {
        val resString: String
        if (event.mEventType == "media")
        {
            resString = if (event.hasImage()) {
                UIHelper.getResString(
                    if (event.getImageCount() == 1)
                        R.string.v2_et_request_image
                    else R.string.v2_et_request_image
                )
            } else if (event.hasVideo()) {
                UIHelper.getResString(R.string.v2_et_request_video)
            } else {
                UIHelper.getResString(R.string.v2_unknown)
            }
        }
        else
        {
            val strRes = "v2_cid_"+event.mEventType
            resString = UIHelper.getStringResourceByName(strRes) ?: ""
        }
        return resString
    }

    // The call button only opens the dialer with the service number filled in; the email button
    // sends the event description as subject and the event time as body through a chooser.
    private fun initButtons() {
        mCallButton.setOnClickListener {
            val intentDial = Intent(
                Intent.ACTION_DIAL, Uri.parse(
                    "tel:"
                        .plus(
                            getString(R.string.service_number)
                        )
                )
            )
            startActivity(intentDial)
        }

        mEmailButton.setOnClickListener {
            val subject = mapCIDCodeToEventDescription(mEvent)
            val body = mEvent.mTime
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "message/rfc822";
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            emailIntent.putExtra(Intent.EXTRA_TEXT, body)
            startActivity(Intent.createChooser(emailIntent, "Email:"));
        }
    }

    companion object {
        /**
         * Returns a fragment with no event; setEvent must be called before the view is created, or
         * onCreateView throws on the lateinit field.
         */
        fun newInstance():EventDetailFragment {
            val fragment = EventDetailFragment()
            return fragment
        }
    }

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        LogUtils.d("climax.4secure", "onBufferingUpdate $percent")
        // Stored for getBufferPercentage, which the controller reads to draw its buffered range.
        mBufferPercentage = percent
    }

    override fun onCompletion(mp: MediaPlayer) {
        // Only logs; the player stays at the end, and the controller can seek back or restart it.
        LogUtils.d("climax.4secure", "onCompletion $mp")
    }

    override fun start() {
        // Ignored until preparation completes, so a controller tap before onPrepared does nothing.
        if (mMediaPlayer != null && mPrepared) {
            LogUtils.d("climax.4secure", "start")
            mMediaPlayer!!.start()
        }
    }

    override fun pause() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer!!.isPlaying()) {
                LogUtils.d("climax.4secure", "pause")
                mMediaPlayer!!.pause()
            }
        }
    }

    override fun getDuration(): Int {
        // Reports 0 while there is no player, e.g. after onError or surfaceDestroyed released it.
        var i = 0
        if (mMediaPlayer != null) {
            LogUtils.d("climax.4secure", "getDuration = " + mMediaPlayer!!.getDuration())
            i = mMediaPlayer!!.getDuration()
        }
        return i
    }

    override fun getCurrentPosition(): Int {
        var i = 0
        if (mMediaPlayer != null) {
            LogUtils.d("climax.4secure", "getCurrentPosition = " + mMediaPlayer!!.getCurrentPosition())
            i = mMediaPlayer!!.getCurrentPosition()
        }
        return i
    }

    override fun seekTo(pos: Int) {
        if (mMediaPlayer != null) {
            LogUtils.d("climax.4secure", "seekTo $pos")
            mMediaPlayer!!.seekTo(pos)
        }
    }

    override fun isPlaying(): Boolean {
        var b = false
        if (mMediaPlayer != null) {
            LogUtils.d("climax.4secure", "isPlaying = " + mMediaPlayer!!.isPlaying())
            b = mMediaPlayer!!.isPlaying()
        }
        return b
    }

    // Returns the last value from onBufferingUpdate; it is reset to 0 only when a new player is
    // created.
    override fun getBufferPercentage(): Int {
        LogUtils.d("climax.4secure", "getBufferPercentage = $mBufferPercentage")
        return mBufferPercentage
    }

    override fun canPause(): Boolean {
        return true
    }

    override fun canSeekBackward(): Boolean {
        return true
    }

    override fun canSeekForward(): Boolean {
        return true
    }

    // Returns the inverse of mFullScreen. toggleFullScreen passes it to setFullScreen, which
    // branches on mFullScreen and not on that parameter.
    override fun isFullScreen(): Boolean {
        if (mFullScreen) {
            Log.w("FullScreen", "--set icon full screen--")
        } else {
            Log.w("FullScreen", "--set icon small full screen--")
        }
        return !mFullScreen

    }

    override fun toggleFullScreen() {
        Log.w("FullScreen", "-----------------click toggleFullScreen-----------")
        this.setFullScreen(isFullScreen())
    }

    // The landscape branch requests landscape orientation, hides the system UI, toolbar and info
    // views, and stretches the media block to the display size with zero margins. The portrait
    // branch undoes each step, restoring the saved height with 15dp side and 13dp top margins.
    private fun setFullScreen(fullScreen: Boolean) {
        if (mFullScreen) {
            Log.w("FullScreen", "-----------Set full screen SCREEN_ORIENTATION_LANDSCAPE------------")

            requireActivity().requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
            requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

            (activity as SingleFragmentActivity).hideToolbar(true)
            mInfoPartLayout?.visibility = View.GONE
            mCallGroup?.visibility = View.GONE
            mSeparator.visibility = View.GONE
            mImageView.visibility = View.GONE

            val dm = resources.displayMetrics
            val height = dm.heightPixels
            var width = dm.widthPixels
            width *= 2
            val paramsMedia = mMediaBlock.layoutParams as RelativeLayout.LayoutParams
            val paramsFram = mViewGroup.layoutParams as RelativeLayout.LayoutParams

            // Saved here and read back in the portrait branch, so that branch is correct only
            // after this one has run at least once.
            mMediaBlockHeight = paramsMedia.height
            // Width is twice the current display width, read from displayMetrics right after the
            // orientation request.
            paramsMedia.width = width
            paramsMedia.height = height
            paramsMedia.setMargins(0, 0, 0, 0)
            paramsFram.setMargins(0, 0, 0, 0)

            mFullScreen = false;
        } else {
            Log.w("FullScreen", "-----------Set small screen SCREEN_ORIENTATION_PORTRAIT------------")
            requireActivity().requestedOrientation = SCREEN_ORIENTATION_PORTRAIT

            (activity as SingleFragmentActivity).hideToolbar(false)
            mInfoPartLayout?.visibility = View.VISIBLE
            mCallGroup?.visibility = View.VISIBLE
            mSeparator.visibility = View.VISIBLE
            mImageView.visibility = View.VISIBLE

            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = mMediaBlockHeight
            val paramsMedia = mMediaBlock.layoutParams as RelativeLayout.LayoutParams
            val paramsFram = mViewGroup.layoutParams as RelativeLayout.LayoutParams

            paramsMedia.width = width
            paramsMedia.height = height
            paramsFram.setMargins(dpToPx(15), 0, dpToPx(15), 0)
            paramsMedia.setMargins(0, dpToPx(13), 0, 0)

            mFullScreen = true;
        }
    }

    // Capture events send type "capture" with mCaptureID; others send type "report" with mID. A
    // JSONException is only logged, and the command is still sent with whatever fields were set.
    private fun doEventRead() {

        val params = JSONObject()
        try {
            val id: String?
            if (mEvent.mIsCaptureID) {
                params.put("type", "capture")
                id = mEvent.mCaptureID
            } else {
                params.put("type", "report")
                id = mEvent.mID
            }
            params.put("id", id)

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // Sent with the global token and no progress dialog; the response only logs, and errors
        // are dropped by EventReadErrorListener.
        sendRESTCommand(
            HomePortalCommands.EVENT_READ,
            GlobalInfo.sToken,
            params,
            EventReadResponseListener(this, false),
            EventReadErrorListener(this, false),
            false,
            null
        )
    }

    // Scales by the horizontal physical dpi over DENSITY_DEFAULT (160): with xdpi 320, 15 dp
    // becomes round(15 × 2) = 30 px. context!! throws if the fragment is detached.
    fun dpToPx(dp: Int):Int {
        val displayMetrics = context!!.resources.displayMetrics
        val px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
        return px
    }

    // A nested (not inner) class, so it holds no implicit reference to the fragment; the base
    // listener receives the fragment through its constructor.
    private class EventReadResponseListener(outerclass:CommandFragment, isProgressDialogEnabled:Boolean) : VolleyResponseListener(outerclass, isProgressDialogEnabled) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment:CommandFragment) {
            LogUtils.d("climax.4secure", "[eventDetailFragment][doEventRead] success: ")
        }
    }

    private class EventReadErrorListener(outerclass: CommandFragment, isProgressDialogEnabled: Boolean) : VolleyErrorListener(outerclass, isProgressDialogEnabled, HomePortalCommands.EVENT_READ) {

        /**
         * An empty override, so a failed read has no visible effect beyond what the base listener
         * does.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment:CommandFragment ) {
        }
    }
}
