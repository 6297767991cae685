/*
 * Adapter that shows one row per IP camera, keeps each row's P2P connection state on screen, and
 * opens the camera detail activity. Binding a row stores its holder, fills its labels and calls
 * init, which wires the play button and then runs restoreUIToReloadStatus and prepareSessions.
 * Later status text goes through setUIStatusTextOnMainThread, which picks the spinner, the reload
 * button or the play button. The flags isVisitingDetailView and mLaunchVDPDirectly are shared by
 * the resume, pause and data-observer paths. For a direct launch, SetShouldLoadVDPDetailDirectly
 * must run before onFragmentResume, whose notifyDataSetChanged makes the observer open the
 * matching device.
 */
package com.garlenex.fourSecure.camTab.vdpList;

import android.app.ProgressDialog;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.camTab.IPCamDeviceDetailActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class IPCamDeviceListAdapter extends RecyclerView.Adapter<IPCamDeviceListRowViewHolder> {

    private static final String LogTag = "climax.4secure";

    /**
     * Public and mutable; onFragmentResume pushes it to every device as the MJPEG stream frame
     * period.
     */
    public static int MJPG_REFRESH_PERIOD = 5000;

    /**
     * Stored as the play button's tag; the click listener reads the tag to choose between opening
     * the detail view and reloading.
     */
    private final String BUTTON_TAG_PLAY = "play";
    private final String BUTTON_TAG_RELOAD = "reload";

    /**
     * Indexed by adapter position, padded with nulls in onBindViewHolder.
     */
    private ArrayList<IPCamDeviceListRowViewHolder> holders;
    private ArrayList<IPCamDevice> mDevices;
    /**
     * Set by playButtonPressed; while true, pause keeps MJPEG channels alive and onKeepAliveFailed
     * skips the list rebind.
     */
    private boolean isVisitingDetailView = false;

    private RecyclerView mRecyclerView;
    private CommandFragment mCommandFragment;

    /**
     * Target of a pending direct launch; empty strings mean none is armed, and onFragmentPause
     * resets all three fields.
     */
    private String mLaunchVDPDirectlyArea = "";
    private String mLaunchVDPDirectlyZone = "";
    private boolean mLaunchVDPDirectly = false;

    /**
     * Cancelled and nulled by stopConnectionTimer whenever a row reaches a connected or failed
     * status.
     */
    private Timer mAutoConnectDetailViewTimer;
    /**
     * Shown while a direct launch is pending; dismissed on opening the detail view or on a final
     * connected or failed status.
     */
    private ProgressDialog mAutoConnectProgressDialog;
    private Timer mDebugMJPGSessionTimeoutTimer; //for debug only

    public ArrayList<IPCamDevice> getDevices() {
        return mDevices;
    }

    /**
     * Builds the dialog at once, so the fragment must already have a context.
     */
    public IPCamDeviceListAdapter(ArrayList<IPCamDevice> devices, CommandFragment fragment, RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        holders = new ArrayList<>(6);
        mDevices = devices;
        mCommandFragment = fragment;
        mAutoConnectProgressDialog = new ProgressDialog(mCommandFragment.getContext());
        mAutoConnectProgressDialog.setCanceledOnTouchOutside(false);

        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // A notify dispatches onChanged synchronously, so this runs inside
                // notifyDataSetChanged; every device whose area and zone both equal the target
                // opens the detail view, so two matching devices open it twice.
                if (mLaunchVDPDirectly) {
                    for (IPCamDevice device : mDevices) {
                        if (device.getDeviceData().getArea().equals(mLaunchVDPDirectlyArea) && device.getDeviceData().getZone().equals(mLaunchVDPDirectlyZone)) {
                            LogUtils.INSTANCE.i(LogTag, "[GCM][IPCamDeviceListAdapter] AdapterDataObserver onChanged, launch detail directly for area = " + mLaunchVDPDirectlyArea + " zone " + mLaunchVDPDirectlyZone);
                            playButtonPressed(device);
                        }
                    }
                }
            }
        });
    }


    @Override
    public IPCamDeviceListRowViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCommandFragment.getActivity()).inflate(R.layout.device_list_row_vdp_standalone, parent, false);
        return new IPCamDeviceListRowViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    /**
     * Only swaps the list; the caller must notify the adapter for rows to change.
     */
    public void setDevices(ArrayList<IPCamDevice> devices) {
        mDevices = devices;
    }

    /**
     * Arms a direct launch and shows the loading dialog; the activity opens on the next
     * notifyDataSetChanged, for example from onFragmentResume.
     */
    public void SetShouldLoadVDPDetailDirectly(@NonNull String area, @NonNull String zone) {
        LogUtils.INSTANCE.d(LogTag, "[GCM][IPCamDeviceListAdapter] setShouldLoadVDPDirectly area = " + area + " zone = " + zone);
        mLaunchVDPDirectly = true;
        mLaunchVDPDirectlyArea = area;
        mLaunchVDPDirectlyZone = zone;
        mAutoConnectProgressDialog.show();
        mAutoConnectProgressDialog.setMessage(UIHelper.INSTANCE.getResString(R.string.v2_mg_loading));
    }

    //even comes from detailView
    public void onFragmentResume() {
        LogUtils.INSTANCE.v(LogTag, "[IPCamDeviceListAdapter] onFragmentResume, isVisitingDetailView = " + isVisitingDetailView + ", mLaunchVDPDirectly = " + mLaunchVDPDirectly);
        // Rebinds on return from the detail view, or when a direct launch is armed with non-empty
        // area and zone, which also fires onChanged and opens the detail view.
        if (isVisitingDetailView || (mLaunchVDPDirectly && !mLaunchVDPDirectlyArea.equals("") && !mLaunchVDPDirectlyZone.equals(""))) {
            LogUtils.INSTANCE.d(LogTag, "[IPCamDeviceListAdapter] onFragmentResume, notifyDataSetChanged because resume from detailview or launchVDPDirectly");
            notifyDataSetChanged();
        }

        // With a direct launch armed, onChanged has just set isVisitingDetailView through
        // playButtonPressed; keeping it true stops the coming pause from killing MJPEG channels.
        if (!mLaunchVDPDirectly) {
            isVisitingDetailView = false;
            LogUtils.INSTANCE.v(LogTag, "[IPCamDeviceListAdapter] onFragmentResume, set isVisitingDetailView = false");
        }

        for (IPCamDevice device : mDevices) {
            device.setMJPEGStreamFramePeriod(MJPG_REFRESH_PERIOD);
        }
    }

    public void onFragmentDestroy() {
    }

    //switches between activity
    public void onFragmentPause() {
        // Leaving for another screen kills every MJPEG channel, except when heading into the
        // detail view.
        if (!isVisitingDetailView) {
            for (IPCamDevice device : mDevices) {
                device.killMJPEGChannel();
                LogUtils.INSTANCE.w(LogTag, "[IPCamDeviceListAdapter][onFragmentPause] kills MJPG session  for device zone " + device.getDeviceData().getZone());
            }
        }

        // Clears the direct-launch target so later resumes don't reopen the detail view.
        mLaunchVDPDirectly = false;
        mLaunchVDPDirectlyArea = "";
        mLaunchVDPDirectlyZone = "";
    }


    @Override
    public void onViewAttachedToWindow(IPCamDeviceListRowViewHolder holder) {
        // Restarts the spinner rotation when a row still connecting comes back on screen.
        if (holder.mLoadingView.getVisibility() == View.VISIBLE) {
            holder.mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
        }
    }

    @Override
    public void onBindViewHolder(final IPCamDeviceListRowViewHolder holder, int position) {
        LogUtils.INSTANCE.w(LogTag, "[IPCamDeviceListAdapter] onBindViewHolder for position " + position);
        // During a direct launch rows are left unbound, so no session starts and no labels are
        // set; the detail view opens from onChanged instead.
        if (mLaunchVDPDirectly) return;

        LogUtils.INSTANCE.w(LogTag, "[IPCamDeviceListAdapter] init for position " + position);
        while (holders.size() <= position) holders.add(null);
        holders.set(position, holder);

        // Uses the position as the view type key; since getItemViewType is not overridden every
        // row has type 0, so binding position 0 sets that type's pool to zero.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(position, 0);

        final IPCamDevice device = mDevices.get(position);
        holder.mDeviceNameTextView.setText(UIHelper.INSTANCE.getDeviceNameOrZone(device.getDeviceData()));
        holder.mAreaTypeTextview.setText(UIHelper.INSTANCE.getResString(R.string.v2_area) + " " +
                device.getDeviceData().getArea() + " / " +
                UIHelper.INSTANCE.mapTypeToReadableTypeName(device.getDeviceData()));

        init(device, holder);
    }


    /**
     * The UI reset must come before prepareSessions, which may start a session that later reports
     * a new status.
     */
    private void init(final IPCamDevice device, final IPCamDeviceListRowViewHolder holder) {
        holder.mPlayButton.setTag(BUTTON_TAG_PLAY);
        holder.mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the spinner is visible.
                if (!isConnecting(holder)) {
                    if (holder.mPlayButton.getTag().equals(BUTTON_TAG_PLAY)) {
                        playButtonPressed(device);
                    } else if (holder.mPlayButton.getTag().equals(BUTTON_TAG_RELOAD)) {
                        reload(device, holder);
                    }
                }
            }
        });

        restoreUIToReloadStatus(device, holder);//loading animation
        prepareSessions(device, holder);
    }

    /**
     * Sets the flag before starting the activity so the resulting pause keeps the MJPEG channels
     * open.
     */
    private void playButtonPressed(IPCamDevice ipCamDevice) {
        LogUtils.INSTANCE.v(LogTag, "[IPCamDeviceListAdapter] playButtonPressed, set isVisitingDetailView = true");
        isVisitingDetailView = true;
        mCommandFragment.startNewActivity(false,
                IPCamDeviceDetailActivity.newIntent(
                        mCommandFragment.getContext(),
                        ipCamDevice.getDeviceData().getArea(),
                        ipCamDevice.getDeviceData().getZone(),
                        ipCamDevice.getDeviceData().getMac()));

        mAutoConnectProgressDialog.dismiss();
    }

    /**
     * Checks in order: all ICE connected, leave as is; device bad, kill MJPEG; initializing or
     * session created, wait; otherwise start a new session drawing on the row's surface view.
     * Without P2P support only the status text is set.
     */
    private void prepareSessions(IPCamDevice device, IPCamDeviceListRowViewHolder holder) {
        if (Helper.isSupportP2p()) {
            if (device.isP2PIceAllConnected()) { //went to detail view and back, or launch from GCM
                LogUtils.INSTANCE.i(LogTag, "[IPCamDeviceListAdapter][ZONE " + device.getDeviceData().getZone() + "] ice already connected");
                //do nothing
            } else {
                if (device.isP2PDeviceBad()) {
                    LogUtils.INSTANCE.w(LogTag, "[IPCamDeviceListAdapter] [ZONE " + device.getDeviceData().getZone() + "] P2P is BAD");
                    device.killMJPEGChannel();
                } else if (device.isP2PInitializing()) {
                    LogUtils.INSTANCE.w(LogTag, "[IPCamDeviceListAdapter] [ZONE " + device.getDeviceData().getZone() + "] P2P is initializing");
                } else if (device.isP2PSessionCreated()) {
                    LogUtils.INSTANCE.w(LogTag, "[IPCamDeviceListAdapter] [ZONE " + device.getDeviceData().getZone() + "] P2P is session created");
                } else if (!device.isP2PInitializing() && !device.isP2PSessionCreated()) {
                    LogUtils.INSTANCE.i(LogTag, "[IPCamDeviceListAdapter][ZONE " + device.getDeviceData().getZone() + " starts new p2psession, because ice not connected");
                    device.createNewP2PSessionWithoutListener(mCommandFragment,
                            holder.mSurfaceView,
                            device);
                } else {
                    LogUtils.INSTANCE.w(LogTag, "[IPCamDeviceListAdapter][ZONE " + device.getDeviceData().getZone() + " ELSE ELSE ELSE");
                }
            }
        } else {
            holder.mConnectionStatusTextView.setText(R.string.v2_p2p_not_supported);
        }
    }

    /**
     * Tears down channels, empties the status and clears the bad flag, so restoreUIToReloadStatus
     * shows the creation-started text and prepareSessions starts a fresh session instead of only
     * killing MJPEG.
     */
    private void reload(IPCamDevice device, IPCamDeviceListRowViewHolder holder) {
        device.killChannels();
        device.mCurrentStatus = "";
        device.setP2PDeviceBad(false);
        restoreUIToReloadStatus(device, holder);

        prepareSessions(device, holder);
    }

    /**
     * A non-empty saved status, for example after returning from the detail view, is kept and
     * replayed through setUIStatusTextOnMainThread, which may at once switch the row to the play
     * or reload button.
     */
    private void restoreUIToReloadStatus(IPCamDevice device, IPCamDeviceListRowViewHolder holder) {
        holder.mCameraThumbnail.setVisibility(View.INVISIBLE);
        if (device.mCurrentStatus.equals("")) {
            device.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts);
        }
        holder.mConnectionStatusTextView.setText(device.mCurrentStatus);

        holder.mLoadingView.setVisibility(View.VISIBLE);
        holder.mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
        holder.mPlayButton.setVisibility(View.INVISIBLE);

        setUIStatusTextOnMainThread(device.mCurrentStatus, device, holder);
    }

    /**
     * Spinner visibility serves as the row's connecting flag.
     */
    private boolean isConnecting(final IPCamDeviceListRowViewHolder holder) {
        return holder.mLoadingView.getVisibility() == View.VISIBLE;
    }

    //meaning MJPG session is dead
    public void onKeepAliveFailed(IPCamDevice device) {
        device.killMJPEGChannel();

        if (!isVisitingDetailView) {
            LogUtils.INSTANCE.w(LogTag, "[MJPGLISTENER]" + "[ZONE " + device.getDeviceData().getZone() + "] onKeepAliveFailed, reload list view");
            notifyDataSetChanged();
        }
    }

    public void onMJPEGSessionStopped(IPCamDevice device) {
        LogUtils.INSTANCE.e(LogTag, "[MJPGLISTENER]" + "[ZONE " + device.getDeviceData().getZone() + "] onMJPEGSessionStopped");
    }

    /**
     * Touches views directly, so it must run on the UI thread. A null holder does nothing; text
     * matching none of the resource strings only updates the label.
     */
    public void setUIStatusTextOnMainThread(String text, IPCamDevice device, IPCamDeviceListRowViewHolder holder) {
        if (holder != null) {
            holder.mConnectionStatusTextView.setText(text);
            if (text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts))) {
                holder.mCameraThumbnail.setVisibility(View.INVISIBLE);
                holder.mLoadingView.setVisibility(View.VISIBLE);
                holder.mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
                holder.mPlayButton.setVisibility(View.INVISIBLE);
            } else if (text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed)) ||
                    text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_disconnected)) ||
                    text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected)) ||
                    text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_fail_connected)) ||
                    text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_disconnected)) ||
                    text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_disconnected)) ||
                    text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_session_stopped)) ||
                    text.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
                stopConnectionTimer();
                showReloadButton(holder);
                device.killChannels();
                holder.mCameraThumbnail.setVisibility(View.VISIBLE);
                mAutoConnectProgressDialog.dismiss();
            } else if (text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_connected))) {
                LogUtils.INSTANCE.v(LogTag, "[PSESSIONLISTENER][IPCamDeviceListAdapter]" + "[ZONE " + device.getDeviceData().getZone() + "] setUIStatusTextOnMainThread , text = v2_p2p_channel_ice_video_audio_connected");
                // Sends the IPCam limit request each time a row reports video and audio connected.
                doUpdateIPCamLimit();

                stopConnectionTimer();
                showPlayButton(holder);
                holder.mCameraThumbnail.setVisibility(View.INVISIBLE);
                mAutoConnectProgressDialog.dismiss();
            }
        }
    }

    /**
     * Hides the spinner only if shown, then sets the icon and the reload tag the click listener
     * reads.
     */
    private void showReloadButton(IPCamDeviceListRowViewHolder holder) {
        if (isConnecting(holder)) {
            UIHelper.INSTANCE.stopAnimation(holder.mLoadingView);
            holder.mLoadingView.setVisibility(View.INVISIBLE);
        }
        holder.mPlayButton.setVisibility(View.VISIBLE);
        holder.mPlayButton.setImageResource(R.drawable.icon_cam_connecting);
        holder.mPlayButton.setTag(BUTTON_TAG_RELOAD);
    }

    /**
     * Same as showReloadButton but with the play icon and play tag.
     */
    private void showPlayButton(IPCamDeviceListRowViewHolder holder) {
        if (isConnecting(holder)) {
            UIHelper.INSTANCE.stopAnimation(holder.mLoadingView);
            holder.mLoadingView.setVisibility(View.INVISIBLE);
        }
        holder.mPlayButton.setVisibility(View.VISIBLE);
        holder.mPlayButton.setImageResource(R.drawable.icon_cam_play);
        holder.mPlayButton.setTag(BUTTON_TAG_PLAY);
    }


    /**
     * Cancels any earlier timer, then after 5000 ms and every 120000 ms after that stops
     * keep-alive on each device; Timer(false) runs on a non-daemon thread.
     */
    private void startDebugMJPGSessionTimeoutTimer() {
        LogUtils.INSTANCE.w(LogTag, "[IPCamDeviceListAdapter][debug] startDebugMJPGSessionTimeoutTimer");
        stopDebugMJPGSessionTimeoutTimer();
        mDebugMJPGSessionTimeoutTimer = new Timer(false);
        mDebugMJPGSessionTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtils.INSTANCE.w(LogTag, "[IPCamDeviceListAdapter][debug] mDebugMJPGSessionTimeoutTimer FIRES");
                for (IPCamDevice device : mDevices) {
                    device.debugStopKeepAlive();
                }
            }
        }, 5000, 120000); // 120 secs
    }

    private void stopDebugMJPGSessionTimeoutTimer() {
        if (mDebugMJPGSessionTimeoutTimer != null) {
            mDebugMJPGSessionTimeoutTimer.cancel();
            mDebugMJPGSessionTimeoutTimer = null;
        }
    }

    private void stopConnectionTimer() {
        if (mAutoConnectDetailViewTimer != null) {
            mAutoConnectDetailViewTimer.cancel();
            mAutoConnectDetailViewTimer = null;
        }
    }

    /**
     * Sends the IPCAM_LIMIT REST command with an empty JSON body and the session token, without a
     * progress dialog.
     */
    private void doUpdateIPCamLimit() {
        JSONObject params = new JSONObject();

        mCommandFragment.sendRESTCommand(
                HomePortalCommands.INSTANCE.getIPCAM_LIMIT(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new UpdateICPAMLimitResponseListener(mCommandFragment, false),
                new UpdateICPAMLimitErrorListener(mCommandFragment, false), false, null);
    }


    private static class UpdateICPAMLimitErrorListener extends VolleyErrorListener {

        public UpdateICPAMLimitErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_LIMIT());
        }

        /**
         * Adds no handling of its own; any error behaviour comes from the base listener.
         */
        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

        }
    }

    private static class UpdateICPAMLimitResponseListener extends VolleyResponseListener {

        public UpdateICPAMLimitResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
            // Only checks the response, with a server-error toast on failure; nothing is stored.
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
        }
    }
}
