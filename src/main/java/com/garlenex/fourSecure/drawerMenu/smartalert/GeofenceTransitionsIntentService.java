/*
 * Turns a geofence event delivered as an intent into a local notification. onHandleIntent runs on
 * the IntentService worker thread and extracts the GeofencingEvent. On error it logs the code; on
 * an enter or exit transition it builds a message from the current time and the first triggering
 * geofence's request id. sendNotification posts that message through a notification channel on
 * Android O and later, and through NotificationCompat on older releases. getCurrentTimeByFormat
 * picks the date pattern from the user's date-format setting in GlobalInfo.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GeofenceTransitionsIntentService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Log tag for the error message written in onHandleIntent.
     */
    private String TAG = GeofenceTransitionsIntentService.class.getSimpleName();

    public GeofenceTransitionsIntentService() {
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The notification id is the current time in milliseconds cast to int, so calls made at
     * different milliseconds post separate entries instead of replacing one another.
     */
    public void sendNotification(String strMessage, Boolean isAlarm) {
        String NOTIFICATION_CHANNEL_ID = "my_channel_02";
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int requestID = (int) System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder = new Notification.Builder(GeofenceTransitionsIntentService.this,
                    NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_about)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setStyle(new Notification.BigTextStyle().bigText(strMessage))
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setContentText(strMessage);
            // On O and later the channel, not the builder, carries sound, lights and vibration. It
            // is created with high importance on each call, before the notify that uses its id.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            // An alarm adds a raw resource sound with notification usage, a red light and
            // vibration to the channel.
            if (isAlarm) {
                AudioAttributes att = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131296256"), att);
                notificationChannel.setLightColor(Color.RED);
                // Pattern: no delay, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
                notificationChannel.setVibrationPattern(new long[] { 0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);
            }
            notificationChannel.enableLights(true);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mNotificationManager.notify(requestID, notificationBuilder.build());
        } else {
            // Before O there are no channels, so sound and vibration go on the builder itself,
            // with default priority.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.incoming_call_app_icon)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage))
                    .setContentText(strMessage)
                    .setPriority(Notification.PRIORITY_DEFAULT);
            if (isAlarm) {
                notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131296256"));
                notificationBuilder.setVibrate(new long[] { 0, 1000, 500, 1000});
            }
            mNotificationManager.notify(requestID, notificationBuilder.build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geoFenceEvent = GeofencingEvent.fromIntent(intent);

        // On error only the code is logged and no notification is posted.
        if (geoFenceEvent.hasError()) {
            int errorCode = geoFenceEvent.getErrorCode();
            Log.e(TAG, "Location Services error: " + errorCode);
        } else {
            // Get the current time
            String time = getCurrentTimeByFormat(GlobalInfo.INSTANCE.getSUserInfo().mDateFormat);
            // Only enter and exit produce a notification; other transition types, such as dwell,
            // are dropped.
            int transitionType = geoFenceEvent.getGeofenceTransition();
            if (Geofence.GEOFENCE_TRANSITION_ENTER == transitionType) {
                // Only the first triggering geofence is named, even when several fired together.
                String triggeredGeoFenceId = geoFenceEvent.getTriggeringGeofences().get(0).getRequestId();
                // Message layout: the time on the first line, then the localized enter text and
                // the geofence request id.
                String msg = String.format("%s\n%s %s", time, getString(R.string.v2_mg_geo_enter), triggeredGeoFenceId);
                // Both enter and exit pass isAlarm as true, so both get sound and vibration.
                sendNotification(msg,true);
            } else if (Geofence.GEOFENCE_TRANSITION_EXIT == transitionType) {
                String triggeredGeoFenceId = geoFenceEvent.getTriggeringGeofences().get(0).getRequestId();
                String msg = String.format("%s\n%s %s", time, getString(R.string.v2_mg_geo_exit), triggeredGeoFenceId);
                sendNotification(msg,true);
            }
        }
    }

    /**
     * The GoogleApiClient callbacks have empty bodies, so connection changes have no effect here.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Posts the toast to the main looper, because onHandleIntent runs on a worker thread.
     */
    private void showToast(final Context context, final int resourceId) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(resourceId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps 0 to year/month/day, 1 to day/month/year and 2 to month/day/year, each followed by a
     * 24-hour HH:mm:ss time. Any other value keeps the year-first pattern created before the
     * switch, so 0 and unknown codes give the same output.
     */
    private String getCurrentTimeByFormat(int format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        switch (format) {
            case 0:
                dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                break;
            case 1:
                dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                break;
            case 2:
                dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
                break;
            default:
                break;
        }
        // Formats the device's current time, taken from a calendar in the default locale.
        Date dateObj = Calendar.getInstance(Locale.getDefault()).getTime();
        return dateFormat.format(dateObj);
    }

}
