/*
 * Turns incoming Firebase data messages into system notifications, or into a launch of
 * IncomingDoorbellActivity, and passes refreshed registration tokens to CloudMessageManager.
 * onMessageReceived drops messages with an empty data map and hands the rest to sendNotification.
 * sendNotification reads the payload keys and picks the tap target from the category. It picks the
 * channel and sound from cid_type. Then it decides, from the category and the flavor flags,
 * whether to post the notification, start the doorbell screen, or do neither. isAppOnForeground
 * supplies the foreground check used when the flavor suppresses notifications while the app is
 * visible.
 */
package com.garlenex.fourSecure.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.garlenex.fourSecure.MainActivity;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.gcm.IncomingDoorbellActivity;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.login.LoginActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Fetched again at the start of every sendNotification call, so it always holds the manager
     * obtained for the latest message.
     */
    private NotificationManager mNotificationManager;

    public static final int NOTIFICATION_ID = 1;
    /**
     * Category value that marks doorbell pushes. It is compared with equals when choosing the tap
     * target and the doorbell sound, but with contains when launching the call screen and when
     * suppressing the posted notification.
     */
    public final static String PUSH_TYPE_DOORDELL = "VDP";
    /**
     * Fallback category used when the payload has no category key or an empty one.
     */
    public final static String PUSH_TYPE_NOTIFICATION = "NOTIFICATION";

    /**
     * Firebase calls this when the registration token changes; the new token is handed to the
     * CloudMessageManager singleton through setRegistrationID.
     */
    @Override
    public void onNewToken(String token) {
        LogUtils.INSTANCE.d("climax.4secure", "[FCM] Refreshed token: " + token);
        CloudMessageManager.getInstance().setRegistrationID(token);
    }

    /**
     * Only data messages are handled: when the data map is empty nothing is logged and no
     * notification or activity results.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        boolean isEmptyContent = remoteMessage.getData().isEmpty();
        if (!isEmptyContent) {
            LogUtils.INSTANCE.d("climax.4secure", "[FCM] Send time:" + remoteMessage.getSentTime());
            LogUtils.INSTANCE.d("climax.4secure", "[FCM] ttl:" + remoteMessage.getTtl());
            LogUtils.INSTANCE.d("climax.4secure", "[FCM] messageID:" + remoteMessage.getMessageId());
            LogUtils.INSTANCE.d("climax.4secure", "[FCM] Priority:" + remoteMessage.getPriority());
            LogUtils.INSTANCE.d("climax.4secure", "[FCM] from:" + remoteMessage.getFrom());
            LogUtils.INSTANCE.d("climax.4secure", "[FCM] Message data payload: " + remoteMessage.getData());
            sendNotification(remoteMessage);
        }
    }

    /**
     * Builds one notification from the data map. Key fields are copied out first. A cid of 1792
     * short-circuits everything else, and otherwise the builder, sound and delivery are chosen in
     * that order.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        Notification.Builder mBuilder;
        PendingIntent contentIntent = null;
        Intent intent = null;

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Map<String, String> item = remoteMessage.getData();
        String title = item.get("title");
        String src = item.get("category");
        if (src == null || src.equals("")) {
            src = PUSH_TYPE_NOTIFICATION;
        }
        String messageID = remoteMessage.getMessageId();
        String area = item.get("area");
        String zone = item.get("zone");
        String msg = item.get("message");
        String name = item.get("device_name");
        String user_id = item.get("user_id");
        String mac = item.get("mac");
        String imgUrl = item.get("img_url");

        // Integer.parseInt(null) also throws NumberFormatException, so a missing or non-numeric
        // cid_type leaves -1, which falls to the default case of the sound switch below; cid falls
        // back to 0 the same way.
        int cid_type = -1;
        try {
            cid_type = Integer.parseInt(item.get("cid_type"));
        } catch (NumberFormatException e) {
        }

        int cid = 0;
        try {
            cid = Integer.parseInt(item.get("cid"));
        } catch (NumberFormatException e) {
        }
        LogUtils.INSTANCE.d("climax.4secure", "[FCM] title=" + title + "," + "msg=" + msg + "," + "cid_type=" + cid_type + "," + "cid=" + cid);

        // A cid of 1792 produces no notification at all; the only effect is the call to
        // IncomingDoorbellActivity.alreadyAnswered().
        if (cid == 1792) {
            IncomingDoorbellActivity.alreadyAnswered();
        } else {
            mBuilder = new Notification.Builder(this);

            // From Android O a channel is required, so both channels are created on every message.
            // Re-creating an existing channel ID does not change its importance or sound, so the
            // alarm sound has to be attached to the channel before its first creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannelCommon = new NotificationChannel("my_channel_01", getResources().getString(R.string.v2_cid_1753), NotificationManager.IMPORTANCE_HIGH);
                NotificationChannel mChannelAlarm = new NotificationChannel("my_channel_alarm", getResources().getString(R.string.v2_alarm), NotificationManager.IMPORTANCE_HIGH);

                mChannelAlarm.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notification2), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setFlags(5).build());

                mNotificationManager.createNotificationChannel(mChannelCommon);
                mNotificationManager.createNotificationChannel(mChannelAlarm);

                // Default tap target: the login screen in a fresh task, since CLEAR_TASK drops any
                // activities already in it.
                Intent notificationIntent = LoginActivity.Companion.newIntent(this);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setColor(getResources().getColor(R.color.colorNotificationSmallIcon))
                        .setSmallIcon(R.drawable.icon_notification_small)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(title)
                        .setStyle(new Notification.BigTextStyle().bigText(msg))
                        .setChannelId("my_channel_01")
                        .setContentText(msg)
                        .setContentIntent(contentIntent);

            } else {
                Intent notificationIntent = LoginActivity.Companion.newIntent(this);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setColor(getResources().getColor(R.color.colorNotificationSmallIcon))
                        .setSmallIcon(R.drawable.icon_notification_small)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentTitle(title)
                        .setStyle(new Notification.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setContentIntent(contentIntent);
            }

            // Doorbell-category messages replace the tap target with MainActivity carrying the
            // message fields as extras. Request code 0 with FLAG_UPDATE_CURRENT means a newer
            // message's extras overwrite a pending intent still outstanding for the same activity.
            if (src.equals(PUSH_TYPE_DOORDELL)) {
                intent = MainActivity.Companion.newIntentForNotificationReceived(this);
                intent.putExtra("push_title", title);
                intent.putExtra("area", area);
                intent.putExtra("zone", zone);
                intent.putExtra("category", src);
                intent.putExtra("google.message_id", messageID);
                intent.putExtra("device_name", name);
                intent.putExtra("user_id", user_id);

                contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            }

            // Built before the sound switch. Only the alarm branch on O and later rebuilds it,
            // which is why that branch sets FLAG_AUTO_CANCEL a second time.
            Notification notification = mBuilder.build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Sound by cid_type: 1 is the alarm sound, 2 is the doorbell sound and vibration only
            // when the category equals VDP exactly, and anything else, including the -1 fallback,
            // gets the default sound.
            switch (cid_type) {
                case 1: // for alarm sound
                    if (FlavorFactory.getFlavorInstance().isUsingAlarmNotifySound()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // On O and later the channel set in the builder decides the sound, so
                            // moving to the alarm channel needs a fresh build. The
                            // notification.sound assignment below serves older versions.
                            mBuilder.setChannelId("my_channel_alarm");
                            notification = mBuilder.build();
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        }
                        notification.sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notification2);
                    } else {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    }
                    break;
                case 2: // specific for doorbell
                    if (src.equals(PUSH_TYPE_DOORDELL)) {
                        notification.sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.doorbell);
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    }
                    break;
                default: // for general use
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    break;
            }

            // The cast keeps the low 32 bits of the clock. Messages arriving in different
            // milliseconds therefore get distinct IDs and stack rather than replace one another.
            int requestID = (int) System.currentTimeMillis();

            // Doorbell calls start the incoming-call screen straight away. FLAG_ACTIVITY_NEW_TASK
            // is needed to start an activity from a service context. img_url is forwarded only
            // when it is present and non-empty.
            if (cid_type == 2 && src.contains(PUSH_TYPE_DOORDELL)) {
                intent = IncomingDoorbellActivity.newIntent(getApplicationContext());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("push_title", title);
                intent.putExtra("area", area);
                intent.putExtra("zone", zone);
                intent.putExtra("category", src);
                intent.putExtra("google.message_id", messageID);
                intent.putExtra("device_name", name);
                intent.putExtra("user_id", user_id);
                intent.putExtra("mac", mac);
                if (imgUrl != null && !imgUrl.equals("")) {
                    intent.putExtra("img_url", imgUrl);
                }
                startActivity(intent);
            }

            // With this flavor flag set, a non-doorbell notification is posted only while the
            // app's process is not in the foreground. Doorbell categories, and any message
            // arriving while the app is in the foreground, post nothing.
            if (FlavorFactory.getFlavorInstance().isStopNotifyInForeground()) {

                if (!src.contains(PUSH_TYPE_DOORDELL) && !isAppOnForeground(getApplicationContext(), getApplicationContext().getPackageName())) {
                    try {
                        mNotificationManager.notify(requestID, notification);
                    } catch (SecurityException se) {
                        Helper.logExecptionStackTrace(se);
                    } catch (Exception e) {
                        Helper.logExecptionStackTrace(e);
                    }
                } else {
                    // On O and later the common channel is deleted here. It is created again at
                    // the top of this method by the next message.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mNotificationManager.deleteNotificationChannel("my_channel_01");
                    }
                    mNotificationManager.cancel(requestID);
                }
            } else {
                // Without the flag, every non-doorbell category is posted whatever the foreground
                // state. In both branches doorbell categories are never posted; they reach the
                // user only through the activity started when cid_type is 2.
                if (!src.contains(PUSH_TYPE_DOORDELL)) {
                    try {
                        mNotificationManager.notify(requestID, notification);
                    } catch (SecurityException se) {
                        Helper.logExecptionStackTrace(se);
                    } catch (Exception e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a running process whose name equals appPackageName exactly has
     * foreground importance, and a null process list counts as not in the foreground. A process
     * name with a suffix after the package name does not match.
     */
    private boolean isAppOnForeground(Context context, String appPackageName) {
        boolean flag = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return flag;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(appPackageName)) {
                flag = true;
                return flag;
            }
        }
        return flag;
    }
}
