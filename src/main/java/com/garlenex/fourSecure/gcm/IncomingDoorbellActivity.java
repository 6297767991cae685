/*
 * Shows a full-screen incoming doorbell call that rings until it is answered, declined or times
 * out, and on answer logs in as the user the call was for. Extras from the launching intent fill
 * the screen fields and pick the stored credentials through mapUserIDToUser. A one-second Timer
 * plays the chime and closes the screen after a minute. Answering cancels that timer, runs
 * forceLogin and sends a login request through Volley. Its two listeners either open the camera
 * detail screen or send the user to the login screen.
 */
package com.garlenex.fourSecure.gcm;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDeviceDetailActivity;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.fcm.CloudMessageManager;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.login.LoginActivity;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.garlenex.icemedia2.network;

/**
 * Only one instance is tracked at a time: the static field is set at the end of onCreate and
 * cleared in onDestroy, so alreadyAnswered can close whichever screen is showing.
 */
public class IncomingDoorbellActivity extends AppCompatActivity {

    /**
     * Every request sent through this client carries mVolleyTag, so onDestroy can cancel all of
     * them in one call.
     */
    private VolleyClient mVolleyClient;
    private String mVolleyTag;

    private Dialog mDialog;
    /**
     * Holds the push message ID of the call being shown; it is replaced when a new call arrives in
     * onNewIntent.
     */
    private String mGCMMessageID = "";

    /**
     * Timing is done in milliseconds, but the task runs once a second and adds 1000 each time, so
     * these constants are only compared against whole seconds.
     */
    private Timer mExpireTimer;
    private final int EXPIRE_TIME = 60000; // 60000 ms
    private final int DINGDONG_TIME = 5000; // 5000 ms
    /**
     * This counter is reset to 0 by startNewTimer and is read and advanced only by
     * ExpireTimerTask.
     */
    private int mAccumulatedTime = 0;

    private String mArea = "";
    private String mZone = "";
    private String mUserID = "";
    private String mMac = "";

    /**
     * These stay empty unless mapUserIDToUser finds both a username for mUserID and a password for
     * that username; forceLogin treats an empty value as having no stored login.
     */
    private String mFoundUserName = "";
    private String mFoundUserPassword = "";

    // Currently shown instance, so that alreadyAnswered() can close it.
    private static IncomingDoorbellActivity activity = null;

    static {
        // The native library is loaded only on API 21 and above; if loading fails there, the
        // process exits instead of running without it.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                System.loadLibrary("network_jni");
            } catch (UnsatisfiedLinkError e) {
                System.err.println("Native code library [libnetwork_jni.so] failed to load.\n" + e);
                System.exit(1);
            }
        }
    }

    /**
     * Builds an intent with no extras, so a caller must add the call extras that onCreate reads
     * (device_name, area, zone, user_id, mac, img_url, google.message_id).
     */
    public static Intent newIntent(Context packageContext) {

        LogUtils.INSTANCE.d("climax.4secure", "[IncomingDoorbellActivity] newIntent created");
        Intent intent = new Intent(packageContext, IncomingDoorbellActivity.class);
        return intent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.INSTANCE.i("climax.4secure", "[IncomingDoorbellActivity][onDestroy]");

        if (mExpireTimer != null) {
            mExpireTimer.cancel();
            mExpireTimer = null;
        }

        // Cancelling by tag drops any login request still in flight, so no listener runs after
        // this screen is gone; the listeners also check isFinishing for requests that are already
        // being handled.
        mVolleyClient.cancelAllRequests(mVolleyTag);

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 27 and above use the activity methods to wake the screen and show over the lock
        // screen; older versions set the equivalent window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            Window wind = this.getWindow();
            wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            wind.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.fragment_incoming_doorbell);

        mVolleyTag = this.getClass().getCanonicalName();

        // Overrides queueing so each request times out after 5000 ms, uses Volley's default retry
        // count and backoff, skips the cache and carries this screen's tag for cancellation.
        mVolleyClient = new VolleyClient(this) {
            @Override
            public <T> void addToRequestQueue(Request<T> req) {
                req.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                req.setShouldCache(false);
                req.setTag(mVolleyTag);

                getRequestQueue().add(req);
            }
        };

        network.p2p_init_globals();

        // The timer is not started here; onResume starts it because mExpireTimer is still null at
        // that point.
        mGCMMessageID  = getIntent().getStringExtra("google.message_id");
        LogUtils.INSTANCE.d("climax.4secure", "[IncomingDoorbellActivity][onCreate] message ID  = " + mGCMMessageID);

        final Button mAnswerButton = (Button) findViewById(R.id.answer_button);
        Button mDeclineButton = (Button) findViewById(com.garlenex.homeportal.us.R.id.cancel_button);

        TextView nameTextView = (TextView) findViewById(R.id.name_text_view);
        TextView areaTextView = (TextView) findViewById(R.id.area_text_view);
        TextView zoneTextView = (TextView) findViewById(R.id.zone_text_view);
        final ImageView appImageView = (ImageView)  findViewById(R.id.app_image_view);

        Intent intent = getIntent();
        String name = intent.getStringExtra("device_name");
        String area = intent.getStringExtra("area");
        String zone = intent.getStringExtra("zone");
        String user_id = intent.getStringExtra("user_id");
        String mac = intent.getStringExtra("mac");
        String imgUrl = intent.getStringExtra("img_url");

        // These values are kept in fields because forceLogin and the login response listener read
        // them after onCreate returns.
        mArea = area;
        mZone = zone;
        mUserID = user_id;
        mMac = mac;

        nameTextView.setText(name);
        areaTextView.setText(area);
        zoneTextView.setText(zone);

        // A null or empty URL leaves the layout's default image in place; a URL that fails to load
        // shows the app icon through error().
        if (imgUrl != null && !imgUrl.equals("")) {
            Picasso.with(this)
                    .load(imgUrl)
                    .placeholder(R.drawable.incoming_call_app_icon)
                    .error(R.drawable.incoming_call_app_icon)
                    .resizeDimen(R.dimen.incoming_doorbell_width, R.dimen.incoming_doorbell_height)
                    .centerInside()
                    .into(appImageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // After a successful load the view is resized to the fixed doorbell dimensions
                    // so the image fits inside that box.
                    int width = getResources().getDimensionPixelSize(R.dimen.incoming_doorbell_width);
                    int height = getResources().getDimensionPixelSize(R.dimen.incoming_doorbell_height);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) appImageView.getLayoutParams();
                    params.width = width;
                    params.height = height;
                    appImageView.invalidate();
                }

                @Override
                public void onError() {
                }
            });
        }

        // Must run after mUserID is set above, because it looks up the stored login for that user
        // ID.
        mapUserIDToUser();

        // Ask once for the record audio permission.
        int permissionCheck;
        permissionCheck = ContextCompat.checkSelfPermission(IncomingDoorbellActivity.this,
                Manifest.permission.RECORD_AUDIO);
        // The prompt appears only when the permission is missing and the GlobalInfo flag is still
        // unset; the flag is set before showing it, so a later call does not ask again.
        if ( !GlobalInfo.INSTANCE.getSAskedRecordAudioPermission() && permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            GlobalInfo.INSTANCE.setSAskedRecordAudioPermission(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(IncomingDoorbellActivity.this);
            builder.setTitle(R.string.v2_mg_android_permission_request);
            builder.setMessage(R.string.v2_mg_android_permission_record_audio);
            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Request code 400 is matched in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(IncomingDoorbellActivity.this, new String[] {Manifest.permission.RECORD_AUDIO}, 400);
                }
            });
            mDialog = builder.create();
            mDialog.setCancelable(false);
            mDialog.show();
        }

        // Answering is the only path that runs forceLogin.
        mAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabling the button first keeps a second tap from sending a second login
                // request.
                mAnswerButton.setEnabled(false);

                if (mExpireTimer != null) {
                    mExpireTimer.cancel();
                    mExpireTimer = null;
                }

                Intent intent = getIntent();

                String category = intent.getStringExtra("category");
                String g_message_id = intent.getStringExtra("google.message_id");
                String area = intent.getStringExtra("area");
                String zone = intent.getStringExtra("zone");
                String name = intent.getStringExtra("name");
                String userID = intent.getStringExtra("user_id");

                // Stopping the timer first ends the ringing and keeps the expiry from closing the
                // screen while the login is in progress.
                forceLogin();
            }
        });

        // Declining just closes the screen; onDestroy stops the timer, cancels requests and closes
        // the dialog.
        mDeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Removes all notifications this app has posted, including the one that may have launched
        // this screen.
        clearAllNotifications();

        activity = this;
    }

    /**
     * Closes the screen currently showing a call, if there is one; with no instance it does
     * nothing.
     */
    public static void alreadyAnswered() {
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Only request code 400, the audio permission asked for in onCreate, is handled, and the
     * result is only logged; the call flow goes on either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        LogUtils.INSTANCE.i("climax.4secure", "[IncomingDoorbellActivity][onRequestPermissionsResult] requescode = " + requestCode);

        switch (requestCode) {
            case 400: {

                // An empty result array, which happens when the request is interrupted, counts as
                // a rejection.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.INSTANCE.i("climax.4secure", "[IncomingDoorbellActivity][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO granted");

                } else {
                    LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO rejected");
                }
                return;
            }
        }
    }

    /**
     * A new call that arrives while this screen is open restarts the minute of ringing from zero
     * and replaces every field taken from the old intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        LogUtils.INSTANCE.d("climax.4secure", "[IncomingDoorbellActivity] onNewIntent");

        startNewTimer();

        super.onNewIntent(intent);

        // A new doorbell call: show and answer it, not the one this screen was opened for.
        setIntent(intent);
        // Resetting the intent matters because the answer handler reads getIntent() again.
        mGCMMessageID = intent.getStringExtra("google.message_id");
        mArea = intent.getStringExtra("area");
        mZone = intent.getStringExtra("zone");
        mUserID = intent.getStringExtra("user_id");
        mMac = intent.getStringExtra("mac");

        ((TextView) findViewById(R.id.name_text_view)).setText(intent.getStringExtra("device_name"));
        ((TextView) findViewById(R.id.area_text_view)).setText(mArea);
        ((TextView) findViewById(R.id.zone_text_view)).setText(mZone);

        String imgUrl = intent.getStringExtra("img_url");
        if (imgUrl != null && !imgUrl.equals("")) {
            Picasso.with(this).load(imgUrl).placeholder(R.drawable.incoming_call_app_icon).error(R.drawable.incoming_call_app_icon)
                    .resizeDimen(R.dimen.incoming_doorbell_width, R.dimen.incoming_doorbell_height).centerInside()
                    .into((ImageView) findViewById(R.id.app_image_view));
        }

        // The found credentials are cleared before the lookup, so if the new user ID has no match,
        // forceLogin sends the user to the login screen instead of reusing the previous user's
        // login.
        mFoundUserName = "";
        mFoundUserPassword = "";
        mapUserIDToUser();
    }

    /**
     * Uses NotificationManager.cancelAll, which removes every notification shown by this app, not
     * only the doorbell one.
     */
    private void clearAllNotifications() {
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    /**
     * Replaces any running timer with a new one and resets the counter, so the task's first run at
     * delay 0 plays the chime at once.
     */
    private void startNewTimer() {
        LogUtils.INSTANCE.d("climax.4secure", "[IncomingDoorbellActivity] start new timer!");

        if (mExpireTimer != null) {
            mExpireTimer.cancel();
            mExpireTimer = null;
        }

        mAccumulatedTime = 0;

        mExpireTimer = new Timer();
        mExpireTimer.schedule(new ExpireTimerTask(this), 0, 1000);
    }

    /**
     * On the first resume after onCreate the timer is null, so the ringing starts here.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mExpireTimer == null) {
            // If activated by a notification, we need to reschedule timer.
            startNewTimer();
        }

        LogUtils.INSTANCE.i("climax.4secure", "[IncomingDoorbellActivity][onResume]");
    }

    /**
     * The task reaches the activity through a WeakReference, so a pending task does not keep a
     * destroyed activity in memory; a cleared reference or a finishing activity makes each run do
     * nothing.
     */
    private static class ExpireTimerTask extends TimerTask {

        private WeakReference<IncomingDoorbellActivity> mIncomingDoorbellActivityWeakReference;

        public ExpireTimerTask(IncomingDoorbellActivity activity) {
            mIncomingDoorbellActivityWeakReference = new WeakReference<IncomingDoorbellActivity>(activity);
        }

        @Override
        public void run() {

            // Runs on the Timer's background thread every 1000 ms.
            IncomingDoorbellActivity activity = mIncomingDoorbellActivityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Worked timing: run k sees mAccumulatedTime = k × 1000, so run 60, about 60 s after
            // start, is the first to reach EXPIRE_TIME and closes the screen.
            if (activity.mAccumulatedTime >= activity.EXPIRE_TIME) {
                activity.mExpireTimer.cancel();
                LogUtils.INSTANCE.d("climax.4secure", "[IncomingDoorbellActivity] timer expires");

                activity.finish();
            } else {
                // The chime plays when the counter is a multiple of 5000, that is at 0, 5000 …
                // 55000 ms, or 12 times before expiry.
                if (activity.mAccumulatedTime % activity.DINGDONG_TIME == 0) {
                    LogUtils.INSTANCE.d("climax.4secure", "[IncomingDoorbellActivity] play dingdong at mAccumulatedTime = " + activity.mAccumulatedTime);

                    // Each chime gets its own player, which releases itself when playback
                    // completes, so overlapping or repeated chimes do not share state.
                    MediaPlayer mp = MediaPlayer.create(activity, R.raw.doorbell);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                }
            }

            // The counter is advanced after the check, so the first run sees 0.
            activity.mAccumulatedTime += 1000;
        }
    }

    /**
     * Reads two maps from SharedPreferences, both stored encrypted as JSON: one maps user IDs to
     * usernames and the other maps usernames to passwords. A null decrypt result becomes an empty
     * string.
     */
    private void mapUserIDToUser() {

        // Example: with a user-ID map of {"42":"alice"}, a credential map of {"alice":"pw"} and
        // mUserID "42", the lookup below sets mFoundUserName to "alice" and mFoundUserPassword to
        // "pw".
        String savedCredentialMapGSON = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(this).getCredentialMap("")), "");
        String savedUseridMapGSON = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(this).getUserIDMap("")), "");

        HashMap<String, String> mCredentialMap;
        try {
            // A parse error is caught and replaced by an empty map, so a damaged entry just means
            // no stored login is found.
            mCredentialMap = new Gson().fromJson(savedCredentialMapGSON, HashMap.class);
        } catch (JsonSyntaxException e) {
            mCredentialMap = new HashMap<String, String>();
            LogUtils.INSTANCE.e("climax.4secure", "[IncomingDoorbellActivity][loadCredentials] load saved credential map failed.");
        }

        // Gson can return null instead of throwing, so a null result also becomes an empty map,
        // and the lookups below never see a null map.
        if (mCredentialMap == null) {
            mCredentialMap = new HashMap<String, String>();
        }

        HashMap<String, String> mUseridToUsernameMap;
        try {
            mUseridToUsernameMap = new Gson().fromJson(savedUseridMapGSON, HashMap.class);
        } catch (JsonSyntaxException e) {
            mUseridToUsernameMap = new HashMap<String, String>();
            LogUtils.INSTANCE.e("climax.4secure", "[IncomingDoorbellActivity][loadCredentials] load saved mUseridToUsernameMap failed.");
        }

        if (mUseridToUsernameMap == null) {
            mUseridToUsernameMap = new HashMap<String, String>();
        }


        // Credentials are set only when all three steps succeed: the user ID is present, the
        // username is non-empty and that username has a saved password; otherwise the fields keep
        // their earlier values.
        if (mUseridToUsernameMap.containsKey(mUserID)) {
            String username = mUseridToUsernameMap.get(mUserID);
            if (username != null && !username.equals("")) {
                if (mCredentialMap.containsKey(username)) {
                    mFoundUserName = username;
                    mFoundUserPassword = mCredentialMap.get(username);
                }
            }
        }

    }

    /**
     * Works out whether a different user must be logged in, tells listeners about the incoming
     * call, clears the old user's state when switching users, and posts the AUTH_LOGIN request
     * with the stored credentials and the doorbell's MAC.
     */
    private void forceLogin() {

        // Open GCM when the flavor does not use FCM
        if (!FlavorFactory.getFlavorInstance().isSupportFCM()) {
            GcmMain gcm;
            gcm = GcmMain.getInstance();
            GcmMain.GCMState gcmSt;
            gcmSt = gcm.openGCM(this);
            LogUtils.INSTANCE.d("climax.4secure", "[GCM] inited in MainFragment login, state=" + gcmSt.toString());
        }

        boolean needForceLogin;
        // A new login is needed when no user is logged in or when the current user is not the one
        // the call is for.
        if (GlobalInfo.INSTANCE.getSUserID() == null || GlobalInfo.INSTANCE.getSUserID().equals(mFoundUserName) == false)  {
            needForceLogin = true;
        }
        else {
            needForceLogin = false;
        }

        updateIPCamDeviceDetail(this, needForceLogin);

        // Without a stored username and password there is nothing to log in with, so the user is
        // sent to the login screen and no request is made.
        if (mFoundUserName.equals("") ||  mFoundUserPassword.equals("")) {
            forceLoginFailed();
            return;
        }

        // The old session's state is dropped only when a non-empty user different from the target
        // is logged in; a null or empty current user has nothing to clear.
        if ( GlobalInfo.INSTANCE.getSUserID() != null && GlobalInfo.INSTANCE.getSUserID().equals("")==false && needForceLogin )
        {
            // Another user is currently logged in.
            CommandFragment.Companion.clearTokenExpirationListener();
            DevicesCenter.getInstace().invalidateInstance();

            // Perform clean up on static items since we're changing user.
            UIHelper.INSTANCE.logoutOrQuitCleanUpStaticItems();
        }

        // If a put throws, the error is only logged and the request is still sent with whatever
        // fields were added before it.
        JSONObject params = new JSONObject();
        try {
            params.put("account", mFoundUserName);
            params.put("password", mFoundUserPassword);
            params.put("target_mac", mMac);

            // The push registration ID goes under "firebase" for flavors that support FCM and
            // under "android" for GCM flavors; device model and name are added only when push
            // management is enabled.
            if (FlavorFactory.getFlavorInstance().isSupportFCM()) {
                params.put("firebase", CloudMessageManager.getInstance().getRegistrationID());

                if (FlavorFactory.getFlavorInstance().isEnablePushManagement())
                {
                    // Build.PRODUCT and Build.MODEL fall back to "unknown" when null or empty, so
                    // the server never gets a blank value.
                    String phoneModel = Build.PRODUCT;
                    if (phoneModel == null || phoneModel.isEmpty())
                    {
                        phoneModel = "unknown";
                    }
                    String phoneName = Build.MODEL;
                    if (phoneName == null || phoneName.isEmpty())
                    {
                        phoneName = "unknown";
                    }
                    params.put("phone_model", phoneModel);
                    params.put("phone_name", phoneName);
                }
            } else {
                params.put("android", GcmMain.getGCMRegisterId());
            }

        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        // needForceLogin goes to the response listener so the camera screen it opens knows whether
        // the user was switched.
        Request req = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(), HomePortalCommands.INSTANCE.getAUTH_LOGIN(), null, params, new IncomingDoorbellActivity.AUTH_LOGINResponseListener(this, needForceLogin), new IncomingDoorbellActivity.AUTH_LOGINErrorListener(this));
        mVolleyClient.addToRequestQueue(req);
    }

    /**
     * Opens the login screen using the application context and closes this screen, so the call is
     * not left showing.
     */
    private void forceLoginFailed() {
        // Send the user to the login screen.
        LogUtils.INSTANCE.e("climax.4secure", "[IncomingDoorbellActivity][doCheckToken] force login failed, sent to LOGIN");

        // Starting from this activity while using the application context to build the intent
        // keeps the new task in this activity's stack.
        Context context = MyApplication.Companion.getInstance();
        Intent intent = LoginActivity.Companion.newIntent(context);
        startActivity(intent);

        finish();
    }

    /**
     * Broadcasts an "Incoming_call" intent whose INCOMING_FORCELOGIN extra carries the flag, to
     * whatever receivers are registered for that action.
     */
    static void updateIPCamDeviceDetail(Context context, boolean isIncomingCall) {
        Intent intent = new Intent("Incoming_call");
        intent.putExtra("INCOMING_FORCELOGIN", isIncomingCall);
        context.sendBroadcast(intent);
    }

    /**
     * Handles the AUTH_LOGIN reply: a good reply that contains a token saves the new session in
     * GlobalInfo and moves to the camera screen; some error codes send the user to the login
     * screen instead.
     */
    private static class AUTH_LOGINResponseListener implements Response.Listener<JSONObject> {

        private boolean mIsForceLogin;
        private WeakReference<IncomingDoorbellActivity> mActivityWeakReference;

        public AUTH_LOGINResponseListener(IncomingDoorbellActivity activity, boolean needForceLogin) {
            mActivityWeakReference = new WeakReference<>(activity);
            mIsForceLogin = needForceLogin;
        }

        @Override
        public void onResponse(@NonNull JSONObject response) {
            // The shared check runs before the activity is looked up, so its server error toast
            // still shows even if this screen has already closed.
            boolean success = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);

            IncomingDoorbellActivity activity = mActivityWeakReference.get();
            // If the reply passes the check but the screen is gone or finishing, control falls to
            // the else branch, where the activity null check stops any further action.
            if (success && activity != null && activity.isFinishing() == false) {
                if (response.has("token") == true) {
                    try {
                        GlobalInfo.INSTANCE.setSToken(response.getString("token"));
                        JSONObject obj = response.getJSONObject("data");
                        String token = obj.getString("master");
                        // A "master" value of "1" marks a master user; any other value does not.
                        GlobalInfo.INSTANCE.setSIsMasterUser(token.equals("1"));
                        GlobalInfo.INSTANCE.setSXML_Version(Integer.valueOf(obj.getString("xml_version")));
                        GlobalInfo.INSTANCE.setSUserID(activity.mFoundUserName);
                        GlobalInfo.INSTANCE.setSMacID(obj.getString("mac"));
                        GlobalInfo.INSTANCE.setSId(obj.getString("user_id"));
                        LogUtils.INSTANCE.i("climax.4secure", "[GCM] force login SUCCESSFUL");

                        // The camera screen gets the call's area and zone and whether the user was
                        // switched; this screen then closes because the call has been handed over.
                        Intent intent = IPCamDeviceDetailActivity.newIncomingCallIntent(MyApplication.Companion.getInstance(), activity.mArea, activity.mZone, this.mIsForceLogin);
                        activity.startActivity(intent);
                        activity.finish();

                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            } else {
                // Only codes "011" and "010" lead to the login screen; other failure codes, or a
                // reply without "code", leave this screen as it is.
                if (response.has("code") == true) {
                    String code = "";
                    try {
                        code = response.getString("code");
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }

                    // If reading the code fails it stays "", which matches neither value, so
                    // nothing happens.
                    if ((code.equals("011") || code.equals("010")) && activity != null) {
                        activity.forceLoginFailed();
                    }
                }
            }
        }
    }

    /**
     * Handles transport or HTTP failures of the login request; it returns early when the screen is
     * already gone or finishing.
     */
    private static class AUTH_LOGINErrorListener implements Response.ErrorListener {

        private WeakReference<IncomingDoorbellActivity> mActivityWeakReference;

        public AUTH_LOGINErrorListener(IncomingDoorbellActivity activity) {
            mActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            IncomingDoorbellActivity activity = mActivityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // The shared handler sees every error first; the login screen redirect below is only
            // for one specific case.
            VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getAUTH_LOGIN(), error);

            // Only when the base_url resource contains "v2" and the server answered with HTTP
            // status 406 is the user sent to the login screen; a timeout or any other status
            // leaves this screen open.
            if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    if (response.statusCode == 406) {
                        activity.forceLoginFailed();
                    }
                }
            }
        }
    }
}
