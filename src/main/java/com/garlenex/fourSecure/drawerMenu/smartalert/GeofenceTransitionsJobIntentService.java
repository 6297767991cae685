/*
 * Turns geofence transition events into a server report of entering or leaving. Location Services
 * work arrives through enqueueWork and reaches onHandleWork on the JobIntentService worker thread.
 * onHandleWork maps an enter transition to status "1" and an exit to "2" and passes it to
 * doPostGeoFencingStatus. That method builds a JSON body from values kept by
 * SharedPreferencesHelper, queues a Volley command request, and blocks on a latch until one of the
 * two listener classes has run.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleySingleton;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.StringChiperExtKt;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives geofence transition events and reports entering or exiting to the server.
 */
public class GeofenceTransitionsJobIntentService extends JobIntentService {

    private static final String TAG = "GeofenceTransitionsIS";

    private static final String CHANNEL_ID = "channel_01";

    /**
     * Job ID passed to JobIntentService.enqueueWork; every enqueue for this class must use the
     * same ID, so change it only here.
     */
    private static final int JOB_ID = 573;

    /**
     * Values sent in the status field of the request: "1" for entering, "2" for exiting.
     */
    private static final String GEO_FENCE_ENTERING="1";
    private static final String GEO_FENCE_EXITING="2";

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // Hands the intent to JobIntentService, which later delivers it to onHandleWork on a
        // background thread.
        enqueueWork(context, GeofenceTransitionsJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Handles incoming intents.
     * @param intent sent by Location Services.
     */
    @Override
    protected void onHandleWork(Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An event with an error carries no usable transition, so nothing is posted to the server.
        if (geofencingEvent.hasError()) {
            return;
        }

        // Only enter and exit are reported. Any other transition value, such as dwell, falls
        // through both branches and the work ends without a request.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ) {

            geofencingEvent.getTriggeringGeofences();

            doPostGeoFencingStatus(GEO_FENCE_ENTERING);
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            doPostGeoFencingStatus(GEO_FENCE_EXITING);
        }
    }


    /**
     * Posts one status to the server and returns only after the request succeeds or fails, which
     * keeps the JobIntentService work alive until Volley answers. The stored user name and
     * password are read with an empty-string default and passed through decryptedWithAES128.
     */
    private void doPostGeoFencingStatus(String status)
    {

        JSONObject jObjParams = new JSONObject();
        final  String userID= new SharedPreferencesHelper( this).getLastLoginUserName("");
        final  String password= new SharedPreferencesHelper( this).getPassword("");
        String enAccount = userID;
        String enPwd = password;
        String account = StringChiperExtKt.decryptedWithAES128(enAccount);
        String pwd = StringChiperExtKt.decryptedWithAES128(enPwd);
        // The panel MAC is looked up with the already decrypted account as its key, so this must
        // follow the account step; the stored MAC then goes through the same call.
        String enMac=new SharedPreferencesHelper(this ).getPanelMacByUserID(account,"");
        String mac = StringChiperExtKt.decryptedWithAES128(enMac);
        try
        {
            jObjParams.put("account",account);
            jObjParams.put("password",pwd);
            jObjParams.put("mac",mac);
            jObjParams.put("status",status);
        } catch (JSONException e) {
            // A failed put is only logged, and the request is still sent with whatever fields were
            // added before it.
            Helper.logExecptionStackTrace(e);

        }

        // Holds one count, released by whichever callback runs, success or error.
        final CountDownLatch latch = new CountDownLatch(1);
        // Both listeners are created for each request and wrapped below, so the latch is released
        // around them.
        final doPostGeoFencingStatusResponseListener responseListener = new doPostGeoFencingStatusResponseListener();
        final doPostGeoFencingStatusErrorListener errorListener = new doPostGeoFencingStatusErrorListener();
        JsonObjectRequest commandRequest = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(),
                HomePortalCommands.INSTANCE.getGEOFENCING_STATUS_POST(),
                GlobalInfo.INSTANCE.getSToken(),
                jObjParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            responseListener.onResponse(response);
                        } finally {
                            // Counting down in finally releases the waiting worker thread even if
                            // the listener throws.
                            latch.countDown();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            errorListener.onErrorResponse(error);
                        } finally {
                            latch.countDown();
                        }
                    }
                });

        // Access the RequestQueue through your singleton class.
        VolleySingleton.Companion.getInstance(MyApplication.Companion.getInstance()).addToRequestQueue(commandRequest);

        // Keep the work running until the request has completed.
        try {
            // Waits with no timeout, so the work lasts as long as Volley takes to call one of the
            // two wrapped listeners.
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see it; the method then returns
            // without waiting for the response.
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Formats the current time with a pattern chosen by userLoc: 0 gives year/month/day, 1 gives
     * day/month/year and 2 gives month/day/year, each followed by HH:mm:ss in 24-hour time. Any
     * other value keeps the year-first pattern set before the switch.
     */
    private String getCurrentTimeByFormat(int userLoc) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        switch (userLoc) {
            case 0:
                df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                break;
            case 1:
                df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                break;
            case 2:
                df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
                break;
        }
        final Calendar c = Calendar.getInstance(Locale.getDefault());
        Date strDate = c.getTime();
        return df.format(strDate);
    }



    /**
     * Logs success only when checkCommandResponseAndShowServerErrorToast returns true; a false
     * result gets no further handling here.
     */
    static private class doPostGeoFencingStatusResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {

            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            if(result) {
                LogUtils.INSTANCE.d("[GeofenceTransitionsJobIntentService]", "doPostGeoFencingStatus success!");
            }
        }
    }

    /**
     * Passes the error and the GEOFENCING_STATUS_POST command name to the shared Volley error
     * handler.
     */
    static private class doPostGeoFencingStatusErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getGEOFENCING_STATUS_POST(), error);

        }
    }

    /**
     * Posts a notification that shows strMessage in big-text style. isAlarm adds the doorbell
     * sound and vibration, and it must not be null because it is unboxed. From Android O on, the
     * notification goes through channel my_channel_02 with high importance; earlier versions use
     * NotificationCompat with default priority.
     */
    public void sendNotification(final Context context, final String strMessage, final Boolean isAlarm) {
        final String NOTIFICATION_CHANNEL_ID = "my_channel_02";
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the current millisecond count cut to int, so calls made at different moments
        // get different ids and do not replace one another's notification.
        final int requestID = (int) System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Notification.Builder notificationBuilder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_about)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setStyle(new Notification.BigTextStyle().bigText(strMessage))
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setContentText(strMessage);
            // Creating a channel whose ID already exists does not fail, so this runs on every
            // call.
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            if (isAlarm) {
                AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.doorbell), att);
                notificationChannel.setLightColor(Color.RED);
                // The pattern waits 0 ms, vibrates 1000 ms, pauses 500 ms, then vibrates 1000 ms.
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);
            }
            notificationChannel.enableLights(true);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mNotificationManager.notify(requestID, notificationBuilder.build());
        } else {
            // Before O there are no channels, so sound and vibration are set on the notification
            // itself.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.incoming_call_app_icon)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage))
                    .setContentText(strMessage)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            if (isAlarm) {
                notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.doorbell));
                notificationBuilder.setVibrate(new long[]{0, 1000, 500, 1000});
            }
            mNotificationManager.notify(requestID, notificationBuilder.build());
        }
    }

}
